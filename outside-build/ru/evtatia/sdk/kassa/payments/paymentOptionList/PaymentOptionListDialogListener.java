/*
 * Bridges alert-dialog button callbacks to the payment option list screen, forwarding only
 * positive clicks to the fragment's view model as the dialog action.
 */
package ru.evtatia.sdk.kassa.payments.paymentOptionList;

import ru.evtatia.sdk.gui.dialog.YmAlertDialog;

public final class PaymentOptionListDialogListener implements YmAlertDialog.DialogListener {

    public final PaymentOptionListFragment fragment;

    public PaymentOptionListDialogListener(PaymentOptionListFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onPositiveClick() {
        fragment.getViewModel().handleAction(PaymentOptionListAction.DialogAction.INSTANCE);
    }

    @Override
    public void onDismiss() {
        // Dismiss and negative clicks delegate to the interface's default implementations, adding
        // no screen-specific behaviour.
        YmAlertDialog.DialogListener.DefaultImpls.onDismiss(this);
    }

    @Override
    public void onNegativeClick() {
        YmAlertDialog.DialogListener.DefaultImpls.onNegativeClick(this);
    }
}
