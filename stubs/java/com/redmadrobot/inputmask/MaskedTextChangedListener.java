/*
 * Small stand-in for the input-mask library's MaskedTextChangedListener, written from its callers
 * (the library is not served here). A TextWatcher that lays the typed digits into the format's
 * slots: "[000]" is three digit slots, text outside brackets is literal. Affine formats and the
 * strategy are accepted and not used.
 */
package com.redmadrobot.inputmask;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

import com.redmadrobot.inputmask.helper.AffinityCalculationStrategy;

import org.jetbrains.annotations.NotNull;

import java.util.List;

public class MaskedTextChangedListener implements TextWatcher {

    public static final Companion Companion = new Companion();

    public interface ValueListener {
        void onTextChanged(boolean maskFilled, @NotNull String extractedValue);
    }

    public static final class Companion {
        public MaskedTextChangedListener installOn(EditText editText, String format, List<String> affineFormats,
                                                   AffinityCalculationStrategy strategy, ValueListener valueListener) {
            MaskedTextChangedListener listener = new MaskedTextChangedListener(editText, format, valueListener);
            editText.addTextChangedListener(listener);
            return listener;
        }
    }

    private final EditText field;
    private final ValueListener valueListener;
    // the format without brackets, each digit slot as '\0'
    private final String mask;
    // literal text before the first slot, e.g. "+7 ("
    private final String prefix;
    private final int slots;
    private boolean editing = false;

    private MaskedTextChangedListener(EditText field, String format, ValueListener valueListener) {
        this.field = field;
        this.valueListener = valueListener;
        StringBuilder m = new StringBuilder();
        boolean inSlot = false;
        int n = 0;
        for (char c : format.toCharArray()) {
            if (c == '[') inSlot = true;
            else if (c == ']') inSlot = false;
            else if (inSlot) { m.append('\0'); n++; }
            else m.append(c);
        }
        mask = m.toString();
        slots = n;
        int first = mask.indexOf('\0');
        prefix = first < 0 ? mask : mask.substring(0, first);
    }

    public String placeholder() {
        return mask.replace('\0', '_');
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        if (editing) return;
        String text = s.toString();
        String digits;
        String shownEmpty = "";
        if (text.startsWith(prefix)) {
            digits = text.substring(prefix.length()).replaceAll("\\D", "");
        } else if (prefix.startsWith(text)) {
            digits = ""; // a part of the prefix left after erasing
        } else {
            digits = text.replaceAll("\\D", "");
            // a whole number with the prefix's digits, e.g. a saved login "79161234567"
            String prefixDigits = prefix.replaceAll("\\D", "");
            if (digits.equals(prefixDigits)) {
                digits = "";
                shownEmpty = prefix; // the prefix's own "7" typed into the empty field
            } else if (digits.length() == slots + prefixDigits.length() && digits.startsWith(prefixDigits)) {
                digits = digits.substring(prefixDigits.length());
            }
        }
        StringBuilder out = new StringBuilder();
        int used = 0;
        for (int i = 0; i < mask.length() && used < digits.length(); i++) {
            char c = mask.charAt(i);
            if (c == '\0') out.append(digits.charAt(used++));
            else out.append(c);
        }
        String result = out.length() == 0 ? shownEmpty : out.toString();
        if (!result.equals(text)) {
            editing = true;
            s.replace(0, s.length(), result);
            editing = false;
            field.setSelection(s.length());
        }
        if (valueListener != null) {
            valueListener.onTextChanged(used == slots, digits.substring(0, used));
        }
    }
}
