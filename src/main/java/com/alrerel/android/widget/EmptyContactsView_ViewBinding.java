/*
 * Binds EmptyContactsView's four view fields and wires its two buttons to the view's click
 * handlers, then undoes both on unbind. Each lookup is required, so a missing id fails in the
 * constructor. The button views are kept in fields so that unbind can remove their listeners, and
 * unbind may run only once.
 */
package com.alrerel.android.widget;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.alrerel.android.R;

public class EmptyContactsView_ViewBinding<T extends EmptyContactsView> implements Unbinder {
  protected T target;

  private View addCoworkerView;
  private View addContactView;

  @UiThread
  public EmptyContactsView_ViewBinding(final T target, View source) {
    this.target = target;

    target.mAllContactsView = Utils.findRequiredViewAsType(source, R.id.all_contacts_empty_container, "field 'mAllContactsView'", LinearLayout.class);
    target.mCompanyContactsView = Utils.findRequiredViewAsType(source, R.id.company_contacts_empty_container, "field 'mCompanyContactsView'", LinearLayout.class);
    target.mEmptyText = Utils.findRequiredViewAsType(source, R.id.empty_text, "field 'mEmptyText'", TextView.class);
    target.noMatchingText = Utils.findRequiredViewAsType(source, R.id.no_matching_results, "field 'noMatchingText'", TextView.class);
    View view;
    view = Utils.findRequiredView(source, R.id.add_coworker, "method 'onInviteColleagues'");
    addCoworkerView = view;
    // DebouncingOnClickListener drops clicks that arrive too soon after one it has just passed on.
    // castParam casts the clicked view to the Button parameter the handler takes.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.onInviteColleagues(Utils.<Button>castParam(clickedView, "doClick", 0, "onInviteColleagues", 0));
      }
    });
    view = Utils.findRequiredView(source, R.id.add_contact, "method 'onAddContact'");
    addContactView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.onAddContact(Utils.<Button>castParam(clickedView, "doClick", 0, "onAddContact", 0));
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    T target = this.target;
    // A second call finds target already null and throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.mAllContactsView = null;
    target.mCompanyContactsView = null;
    target.mEmptyText = null;
    target.noMatchingText = null;

    // Listeners are removed before the references are dropped, so the buttons stop calling into a
    // target whose bindings are being cleared.
    addCoworkerView.setOnClickListener(null);
    addCoworkerView = null;
    addContactView.setOnClickListener(null);
    addContactView = null;

    this.target = null;
  }
}
