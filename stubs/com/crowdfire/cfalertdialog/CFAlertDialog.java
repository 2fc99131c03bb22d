// Small working replacement for the CFAlertDialog library: a message and a column of buttons.
package com.crowdfire.cfalertdialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class CFAlertDialog extends Dialog {

    /**
     * The library's enum also has ALERT and NOTIFICATION. Here only BOTTOM_SHEET exists, and
     * without a style the window keeps the plain Dialog placement.
     */
    public enum CFAlertStyle {
        BOTTOM_SHEET
    }

    /**
     * The library also has NEGATIVE here, and its alignment enum also has START, END and CENTER.
     */
    public enum CFAlertActionStyle {
        POSITIVE, DEFAULT
    }

    public enum CFAlertActionAlignment {
        JUSTIFIED
    }

    private CFAlertDialog(Context context, Builder builder) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        TextView message = new TextView(context);
        message.setText(builder.message);
        layout.addView(message);
        for (int i = 0; i < builder.buttons.size(); i++) {
            final ButtonSpec spec = builder.buttons.get(i);
            final int which = i;
            Button button = new Button(context);
            button.setText(spec.text);
            // -1 keeps the button's default colour.
            if (spec.textColor != -1) {
                button.setTextColor(spec.textColor);
            }
            if (spec.backgroundColor != -1) {
                button.setBackgroundColor(spec.backgroundColor);
            }
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    spec.listener.onClick(CFAlertDialog.this, which);
                }
            });
            layout.addView(button, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        setContentView(layout);
        if (builder.style == CFAlertStyle.BOTTOM_SHEET) {
            getWindow().setGravity(Gravity.BOTTOM);
            getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    private static class ButtonSpec {
        String text;
        int textColor;
        int backgroundColor;
        DialogInterface.OnClickListener listener;
    }

    public static class Builder {

        private final Context context;
        private CFAlertStyle style;
        private CharSequence message;
        private final List<ButtonSpec> buttons = new ArrayList<>();

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setDialogStyle(CFAlertStyle style) {
            this.style = style;
            return this;
        }

        public Builder setMessage(CharSequence message) {
            this.message = message;
            return this;
        }

        /** The action style and alignment do not change this replacement's plain buttons. */
        public Builder addButton(String text, int textColor, int backgroundColor,
                CFAlertActionStyle actionStyle, CFAlertActionAlignment alignment,
                DialogInterface.OnClickListener listener) {
            ButtonSpec spec = new ButtonSpec();
            spec.text = text;
            spec.textColor = textColor;
            spec.backgroundColor = backgroundColor;
            spec.listener = listener;
            buttons.add(spec);
            return this;
        }

        public CFAlertDialog show() {
            CFAlertDialog dialog = new CFAlertDialog(context, this);
            dialog.show();
            return dialog;
        }
    }
}
