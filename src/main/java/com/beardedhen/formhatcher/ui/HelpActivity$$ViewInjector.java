/*
 * Binds the four help-screen views that HelpActivity marks with @InjectView onto its fields, and
 * clears them again. ButterKnife calls inject when HelpActivity runs ButterKnife.inject(this) and
 * calls reset to drop the references.
 */
package com.beardedhen.formhatcher.ui;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.formsonmobile.lite.custom.R;

public class HelpActivity$$ViewInjector<T extends HelpActivity>
    implements ButterKnife.Injector<T> {
  /**
   * Each view is found by id with findRequiredView, which reports an error naming the quoted field
   * if the id is absent. castView then converts it to the field's declared type.
   */
  @Override public void inject(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.help_dont_show_quickstart, "field 'dontShowAtStartup'");
    target.dontShowAtStartup = finder.castView(view, R.id.help_dont_show_quickstart, "field 'dontShowAtStartup'");
    view = finder.findRequiredView(source, R.id.help_dont_show_quickstart_container, "field 'dontShowAtStartupContainer'");
    target.dontShowAtStartupContainer = finder.castView(view, R.id.help_dont_show_quickstart_container, "field 'dontShowAtStartupContainer'");
    view = finder.findRequiredView(source, R.id.help_header, "field 'headingView'");
    target.headingView = finder.castView(view, R.id.help_header, "field 'headingView'");
    view = finder.findRequiredView(source, R.id.help_web_view, "field 'helpWebView'");
    target.helpWebView = finder.castView(view, R.id.help_web_view, "field 'helpWebView'");
  }

  /**
   * Nulls all four fields so the activity stops holding its views.
   */
  @Override public void reset(T target) {
    target.dontShowAtStartup = null;
    target.dontShowAtStartupContainer = null;
    target.headingView = null;
    target.helpWebView = null;
  }
}
