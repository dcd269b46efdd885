/*
 * Shows a confirmation popup listing an order number and four amounts, each formatted to two
 * decimals. newInstance packs the values into the fragment's argument bundle and onCreate reads
 * them back, so they are rebuilt from the arguments whenever the fragment is recreated.
 * onCreateDialog inflates the custom layout, fills its fields and wires its own cancel and OK
 * views. onStart then disables the standard dialog buttons. The OK handler is registered
 * separately via setOkHandler and runs before the dialog dismisses itself.
 */
package com.oblato.zozo.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.oblato.zozo.R;
import com.oblato.zozo.interf.OnDlgClickListener;

public class PrePayInfoDlg extends DialogFragment {

    /**
     * Bundle keys shared by newInstance and onCreate; the two methods must use the same keys or
     * values read back as null, 0.0 or false.
     */
    private static final String ARG_ORDERNO="orderno";
    private static final String ARG_ORDERPRICE="orderprice";
    private static final String ARG_FAPIAOPRICE="fapiaoprice";
    private static final String ARG_COSTPRICE="costprice";
    private static final String ARG_TOTALPRICE="totalprice";
    private static final String ARG_BONLYFEE="bonlyfee";

    private OnDlgClickListener oklistener;

    private View orderlayout;
    private View fapiaolayout;
    private TextView ordernovalue;
    private TextView orderprice;
    private TextView fapiaoprice;
    private TextView costprice;
    private TextView totalprice;
    private TextView cancelbtn;
    private TextView okbtn;

    private String orderno;
    private double orderv;
    private double fapiaov;
    private double costv;
    private double totalv;
    private boolean bonlyfee = false;

    /**
     * The only path that sets the arguments; creating the fragment directly leaves getArguments()
     * null, and onCreate would then fail.
     */
    public static PrePayInfoDlg newInstance(String ono, double ov, double fv, double cv, double tv, boolean onlyfee) {
        PrePayInfoDlg f = new PrePayInfoDlg();
        Bundle b = new Bundle();
        b.putString(ARG_ORDERNO, ono);
        b.putDouble(ARG_ORDERPRICE, ov);
        b.putDouble(ARG_FAPIAOPRICE, fv);
        b.putDouble(ARG_COSTPRICE, cv);
        b.putDouble(ARG_TOTALPRICE, tv);
        b.putBoolean(ARG_BONLYFEE, onlyfee);
        f.setArguments(b);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.orderno = getArguments().getString(ARG_ORDERNO);
        this.orderv = getArguments().getDouble(ARG_ORDERPRICE);
        this.fapiaov = getArguments().getDouble(ARG_FAPIAOPRICE);
        this.costv = getArguments().getDouble(ARG_COSTPRICE);
        this.totalv = getArguments().getDouble(ARG_TOTALPRICE);
        this.bonlyfee = getArguments().getBoolean(ARG_BONLYFEE);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        LayoutInflater inflater = getActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.prepayinfodlg, null);

        orderlayout = view.findViewById(R.id.orderlayout);
        fapiaolayout = view.findViewById(R.id.fapiaolayout);
        ordernovalue = (TextView) view.findViewById(R.id.ordernovalue);
        orderprice = (TextView) view.findViewById(R.id.orderprice);
        fapiaoprice = (TextView) view.findViewById(R.id.fapiaoprice);
        costprice = (TextView) view.findViewById(R.id.costprice);
        totalprice = (TextView) view.findViewById(R.id.totalprice);
        cancelbtn = (TextView) view.findViewById(R.id.cancelbtn);
        okbtn = (TextView) view.findViewById(R.id.okbtn);

        ordernovalue.setText(orderno);
        // Each amount is shown with two decimals followed by the currency unit; for example, 12.5
        // displays as "12.50 元".
        orderprice.setText(String.format("%.2f 元", orderv));
        fapiaoprice.setText(String.format("%.2f 元", fapiaov));
        costprice.setText(String.format("%.2f 元", costv));
        totalprice.setText(String.format("%.2f 元", totalv));

        cancelbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onCancelBtn();
            }
        });
        okbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onOkBtn();
            }
        });
        // The fee-only mode hides the order and invoice rows, leaving only the number, cost and
        // total rows visible.
        if (bonlyfee) {
            orderlayout.setVisibility(View.GONE);
            fapiaolayout.setVisibility(View.GONE);
        }

        builder.setView(view);
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return builder.create();
    }

    @Override
    public void onStart() {
        super.onStart();
        // A transparent window background lets the inflated layout draw its own frame instead of
        // the default dialog panel.
        getDialog().getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        AlertDialog alertDialog = (AlertDialog) getDialog();
        // The builder sets no standard buttons, and the standard slots are disabled so that only
        // the layout's own cancel and OK views act.
        Button nbtn = alertDialog.getButton(Dialog.BUTTON_POSITIVE);
        nbtn.setEnabled(false);
        nbtn = alertDialog.getButton(Dialog.BUTTON_NEGATIVE);
        nbtn.setEnabled(false);
        nbtn = alertDialog.getButton(Dialog.BUTTON_NEUTRAL);
        nbtn.setEnabled(false);
    }

    /**
     * The listener is kept only in a field, not in the argument bundle, so it must be set again
     * after the fragment is recreated.
     */
    public void setOkHandler(OnDlgClickListener listener) {
        this.oklistener = listener;
    }

    private void onCancelBtn() {
        dismiss();
    }

    /**
     * The listener runs before dismiss, so it still sees the dialog attached; with no listener
     * set, OK just closes the dialog, like cancel.
     */
    private void onOkBtn() {
        if (oklistener != null) {
            oklistener.onClickOK();
        }
        dismiss();
    }
}
