/*
 * A concrete list of FormDownloadItem, so the item type survives a plain Class reference.
 */
package com.beardedhen.formhatcher.server.requests.form;

import java.util.ArrayList;

public class FormDownloadListResponse extends ArrayList<FormDownloadItem> {

    private static final long serialVersionUID = 1L;
}
