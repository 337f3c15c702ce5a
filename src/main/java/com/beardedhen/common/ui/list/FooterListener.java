/*
 * Callback an adapter runs each time its footer row is built.
 */
package com.beardedhen.common.ui.list;

public interface FooterListener {
    public void onFooterShown();
}
