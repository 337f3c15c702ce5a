/*
 * Writes one form instance to a given stream and reports any extra files it produced, which
 * ExportTask appends to its result URIs after all instances.
 */
package com.beardedhen.formhatcher.export;

import android.content.Context;
import android.net.Uri;

import com.beardedhen.formhatcher.db.FormInstance;

import java.io.OutputStream;
import java.util.List;

public interface InstanceBuilder
{
    void build(Context context, FormInstance formInstance, OutputStream outputStream) throws Exception;

    List<Uri> getFileAttachments();
}
