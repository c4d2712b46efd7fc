/*
 * Phone-number EditText that keeps its input formatted against a mask, in which each replacement
 * character marks a slot for one user character and every other mask character, or any character
 * after a backslash, is a fixed literal. beforeTextChanged turns a deletion into a pending change
 * on the unmasked text (deleteAction), and onTextChanged does the same for an insertion
 * (insertAction). afterTextChanged splices that change into the unmasked text, re-applies the mask
 * with setText and raises isSystemChange, so the nested callbacks from that setText only place the
 * cursor. init installs the "+7 *** *** **-**" mask. Outside watchers cannot be attached; callers
 * hear about edits through OnTextChangedListener.
 */
package info.zalvirex.passport.phoneview;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.AbsSavedState;

import androidx.appcompat.widget.AppCompatEditText;

import java.util.ArrayList;
import java.util.List;

public class MaskedEditText extends AppCompatEditText {
    private String mask;
    private String replacement;
    private boolean showMask;
    private boolean showAllMask;
    private boolean completeMask;
    private OnTextChangedListener onTextChangedListener;
    private boolean isInitTextWatcher;
    private boolean isFixBugApiV5;
    private boolean isDelete, isInsert;
    /**
     * Ascending mask indices of the slot characters; stays null until both mask and replacement
     * are set, and translatePosition needs it non-null.
     */
    private int[] maskedPositions;
    private int lastSelectPosition = -1;
    private int selectPosition;
    /**
     * notMaskedText is the text with mask literals stripped; every index in replaceChange and
     * selectPosition refers to it, not to the shown text.
     */
    private String notMaskedText, changedString, beforeString;
    private boolean isSystemChange, isEmptyBeforeText;
    /**
     * Active while mask or replacement is null; it only reports the before and after text to the
     * listener, with no masking.
     */
    private final TextWatcher emptyTextWatcher = new TextWatcher() {
        String before;

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            this.before = s.toString();
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            MaskedEditText.this.runOnChangedListener(before, s.toString());
        }
    };
    /**
     * The pending edit in unmasked coordinates: filled by deleteAction or insertAction, then
     * consumed and reset by insert() in afterTextChanged.
     */
    private ReplaceChange replaceChange = new ReplaceChange();

    private final TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            // Edits made by this class's own setText are not recorded as user edits.
            if (isSystemChange) return;
            beforeString = s.toString();
            if (changedString == null) changedString = beforeString;
            // When the text still equals the last stored string and the edit swaps count
            // characters for the same number, it is rewritten as a one-character deletion at the
            // end, and onTextChanged skips the insert step for it.
            isFixBugApiV5 = beforeString.equals(changedString) && (count == after);
            if (isFixBugApiV5) {
                start = beforeString.length() - 1;
                count = 1;
                after = 0;
            }
            // Snapshot taken before the edit lands, because insert() splices the pending change
            // into this pre-edit unmasked text.
            notMaskedText = getUnmaskedText();
            isEmptyBeforeText = (s.length() == 0);
            if (isEmptyBeforeText) return;
            MaskedEditText.this.deleteAction(s, start, count, after);
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if (isSystemChange || isFixBugApiV5) return;
            changedString = s.toString();
            // Typing into an empty field makes the whole string the unmasked text and puts the
            // cursor at its end; nothing is recorded, so insert() returns it unchanged.
            if (isEmptyBeforeText) {
                notMaskedText = s.toString();
                selectPosition = notMaskedText.length();
                return;
            }
            MaskedEditText.this.insertAction(s, start, before, count);
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Second pass, reached through the setText below: selectPosition is an unmasked index
            // set by insert() and mapped here to a mask index. With mask "+7 *** *** **-**" (slots
            // 3,4,5,7,8,9,11,12,14,15), one digit gives selectPosition 1, which maps to 4. Ten
            // digits give 10, which clamps to 15, the last mask index, and so moves to 16, the
            // end.
            if (isSystemChange) {
                // Trap changed by system
                isSystemChange = false;
                final int length = s.length();
                final int editLength = mask.length();
                if (selectPosition >= 0) {
                    selectPosition = translatePosition(selectPosition);
                    if (selectPosition == editLength - 1) selectPosition = editLength;
                }
                if (selectPosition > length) {
                    selectPosition = length;
                }
                // No insert recorded: the cursor goes to the end, or to the first slot if the
                // previous cursor was not at the mask's end and the text reaches that slot.
                if (selectPosition < 0) {
                    selectPosition = length;
                    if (lastSelectPosition != editLength && maskedPositions != null && maskedPositions.length > 0) {
                        if (length >= maskedPositions[0]) {
                            selectPosition = maskedPositions[0];
                        }
                    }
                }
                setSelection(selectPosition);
                lastSelectPosition = selectPosition;
                // Reset so the next pass falls back to the default unless insert() sets a position
                // again.
                selectPosition = -1;
                return;
            }
            notMaskedText = MaskedEditText.this.insert(notMaskedText, replaceChange);
            // Must be raised before setText, so the callbacks that setText fires skip recording
            // and only run the cursor branch.
            isSystemChange = true;
            String maskedText = applyMask(mask, notMaskedText, replacement, showMask, completeMask, showAllMask);
            // With showMask off and nothing entered, the field is cleared instead of showing bare
            // literals.
            if (!showMask && notMaskedText.length() == 0) {
                beforeString = null;
                maskedText = "";
            }
            // Stores the text as it stood before masking; the next beforeTextChanged compares
            // against it.
            changedString = getText().toString();
            setText(maskedText);
            MaskedEditText.this.runOnChangedListener(beforeString, s.toString());
        }
    };

    public MaskedEditText(Context context) {
        super(context);
        init(null, 0);
    }

    public MaskedEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs, 0);
    }

    public MaskedEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs, defStyle);
    }

    /**
     * Walks the mask: each slot character takes the next character of text, and literals and
     * escaped characters are copied. Example: mask "+7 *** *** **-**", text "912" gives "+7 912 "
     * with completeMask, which stops at the next empty slot and so keeps the trailing space.
     * Without completeMask it gives "+7 912", because it stops as soon as the text runs out. With
     * isShowAllMask every mask character is copied and the text is ignored.
     */
    public static String applyMask(final String mask, String text, final String replacement, final boolean showMask, final boolean completeMask, final boolean isShowAllMask) {
        if (mask == null || mask.length() == 0) return text == null ? "" : text;
        if (text == null || replacement == null) return "";

        final StringBuilder notMaskData = new StringBuilder("");
        final int maskLength = mask.length();
        final int dataLength = text.length();
        int dataPosition = 0;
        boolean escaped = false;

        int i = 0;
        for (i = 0; i < maskLength; i++) {
            char m = mask.charAt(i);
            if (dataPosition == dataLength && !completeMask) break;

            if (escaped) {
                notMaskData.append(m);
                escaped = false;
                continue;
            }

            escaped = m == '\\';
            if (escaped) continue;

            if (replacement.indexOf(m) != -1 && !isShowAllMask) {
                if (dataPosition == dataLength && completeMask) break;
                if (showMask && text.length() < dataPosition + 1) break;
                notMaskData.append(text.charAt(dataPosition++));
            } else {
                notMaskData.append(m);
            }
        }
        return notMaskData.toString();
    }

    public static String applyMask(final String mask, final String text, final String replacement) {
        return applyMask(mask, text, replacement, false, false, false);
    }

    /**
     * Walks mask and text together and keeps a text character when the mask has a slot there or
     * the character differs from the literal. Example: "+7 912 " gives "912", because the literals
     * match and are dropped, and the loop stops when the mask index reaches the text length, 7. A
     * different character typed over a literal survives: "8" gives "8".
     */
    public static String getTextFromMask(final String mask, String text, final String replacement) {
        if (mask == null || mask.length() == 0) return text == null ? "" : text;
        if (text == null || replacement == null) return "";
        final StringBuilder notMaskData = new StringBuilder("");
        final int maskLength = mask.length();
        final int dataLength = text.length();
        int dataPosition = 0;
        boolean escaped = false;

        for (int i = 0; i < maskLength; i++) {
            if (escaped) {
                escaped = false;
                continue;
            }

            if (i == dataLength) break;

            char m = mask.charAt(i);
            escaped = m == '\\';
            if (escaped) continue;

            char t = text.charAt(dataPosition++);
            if (replacement.indexOf(m) != -1 || m != t)
                notMaskData.append(t);
        }
        return notMaskData.toString();
    }

    /**
     * With text null, every slot index is returned: [3,4,5,7,8,9,11,12,14,15] for the default
     * mask. With text, only as many slots as the text has characters, so "ab" gives [3,4].
     */
    public static int[] getMaskedPositions(final String mask, final String replacement, String text) {
        if (mask == null || replacement == null) return new int[0];
        List<Integer> list = new ArrayList<Integer>();
        final int maskLength = mask.length();
        final int dataLength = text == null ? -1 : text.length();
        boolean escaped = false;
        int textPosition = 0;

        for (int i = 0; i < maskLength; i++) {
            char m = mask.charAt(i);
            if (escaped) {
                escaped = false;
                continue;
            }
            escaped = m == '\\';
            if (escaped) continue;
            if (replacement.indexOf(m) != -1) {
                if (textPosition++ == dataLength) break;
                list.add(i);
            }
        }

        int[] intList = new int[list.size()];
        for (int i = 0; i < intList.length; i++) intList[i] = list.get(i);
        return intList;
    }

    private void init(AttributeSet attrs, int defStyle) {
        // Own add/remove overrides do nothing, so the super method is used
        super.addTextChangedListener(emptyTextWatcher);

        this.setCompleteMask(true);
        this.setShowMask(true);
        this.setShowAllMask(false);

        String mask = "+7 *** *** **-**";
        String replacement = "*";

        // At this point replacement is still null, so initMaskedPositions keeps only
        // emptyTextWatcher attached.
        if (!TextUtils.isEmpty(mask)) this.setMask(mask);

        // Set before the replacement, so this prefix goes through emptyTextWatcher and is not
        // masked again; setReplacement then swaps in textWatcher.
        setText("+7 ");

        if (!TextUtils.isEmpty(replacement)) {
            this.setReplacement(replacement);
        } else if (showMask) {
            // Clear text if mask represent
            setText("");
        }
    }

    private void runOnChangedListener(String before, String after) {
        if (onTextChangedListener != null) onTextChangedListener.change(before, after);
        // An unfocused field that gains unmasked content also takes focus.
        if (!isFocused() && getUnmaskedText().length() > 0) requestFocus();
    }

    /**
     * Maps the deleted shown range [start, start+count) to unmasked slots and records an empty
     * insert over them. Backspace on '2' in "+7 912 " (start 5) gives slot 2, length 1, so "912"
     * becomes "91". Backspace on the trailing space (start 6) falls back to the previous slot 2,
     * so the digit before the literal is removed.
     */
    private void deleteAction(CharSequence s, int start, int count, int after) {
        isDelete = after < count;
        if (!isDelete) return;

        Accurate acc = new Accurate();
        int targetStart = translatePosition(start, false, acc);
        // if start is not an exact masked position, check perhaps need to fix start or end
        if (!acc.value && count > 1) {
            int nextStart = translatePosition(start, true, acc);
            int after_start = translatePosition(start + count, true, acc);
            // The range covers only literals, with no slot between its ends, so nothing is
            // deleted.
            if (nextStart == after_start) {
                // Disable event because delete span
                isDelete = false;
                return;
            }
            if (targetStart != nextStart) targetStart = nextStart;
        }

        int targetEndPosition = start + count;
        // No slot before start, as when deleting inside the "+7 " prefix: a multi-character delete
        // that reaches a slot restarts at the first slot after start; otherwise it is ignored.
        if (targetStart < 0) {
            if (count > 1) {
                final int a = translatePosition(targetEndPosition, false, acc);
                if (a < 0) {
                    isDelete = false;
                    return;
                } else {
                    targetStart = translatePosition(start, true, acc);
                }
            } else {
                isDelete = false;
                return;
            }
        }

        // Get end position len
        int end = targetEndPosition;
        end = translatePosition(end, true, acc);
        if (end < 0) end = targetStart + 1;
        int length = end - targetStart;

        if (after == 0) {
            int a = translatePosition(targetEndPosition, true, acc);
            if (a < 0) {
                int b = translatePosition(targetEndPosition, false, acc);
                length = b - (targetStart - 1);
            } else {
                length = a - targetStart;
            }
        }
        replaceChange.change("", targetStart, length);
    }

    /**
     * Records the typed text at the first slot at or after start, so typing inside the prefix
     * (start 1) lands in slot 0. Typing '5' after "+7 91" (start 5) gives slot 2 and length 0, so
     * "91" becomes "915".
     */
    private void insertAction(CharSequence s, int start, int before, int count) {
        isInsert = count > 0;
        if (!isInsert) return;
        // Get insert position
        Accurate acc = new Accurate();
        int position = translatePosition(start, true, acc);
        // No slot at or after start, i.e. typing past the last slot: nothing is recorded, so
        // afterTextChanged re-applies the old unmasked text and the typed character is dropped.
        if (position < 0) {
            isInsert = false;
            return;
        }

        String text = s.toString().substring(start, start + count);
        // Get length insert
        int selectLength = replaceChange.length;
        // When the edit replaced a selection, the replaced length is the count of slots from
        // position up to the slot found before start+before; an exact match there is not counted.
        if (before > 0) {
            int a = start + before;
            int b = translatePosition(a, false, acc);
            int len = b - position + 1;
            if (acc.value) len = len - 1;
            len = len < 1 ? 0 : len;
            selectLength = len;
        }

        replaceChange.change(text, position, selectLength);
    }

    public void setOnTextChangedListener(OnTextChangedListener onTextChangedListener) {
        this.onTextChangedListener = onTextChangedListener;
    }

    /**
     * Get mask
     */
    public String getMask() {
        return mask;
    }

    /**
     * Set mask
     */
    public void setMask(String mask) {
        // Recomputes the slot indices; also attaches the masking watcher once replacement is set
        // too.
        this.mask = mask;
        initMaskedPositions();
    }

    /**
     * Get symbol for changes
     */
    public String getReplacement() {
        return replacement;
    }

    /**
     * Set symbol for changes
     */
    public void setReplacement(String replacement) {
        this.replacement = replacement;
        initMaskedPositions();
    }

    /**
     * Check status applying mask completely
     */
    public boolean isCompleteMask() {
        return completeMask;
    }

    /**
     * Apply completely mask with place symbols
     */
    public void setCompleteMask(boolean completeMask) {
        this.completeMask = completeMask;
    }

    /**
     * Check show mask or not
     */
    public boolean isShowMask() {
        return showMask;
    }

    /**
     * Show mask or not
     */
    public void setShowMask(boolean showMask) {
        this.showMask = showMask;
    }

    /**
     * Get status show mask fully
     */
    public boolean isShowAllMask() {
        return showAllMask;
    }

    /**
     * Set mask show fully
     */
    public void setShowAllMask(boolean showAllMask) {
        this.showAllMask = showAllMask;
    }

    /**
     * Init mask characters
     */
    private void initMaskedPositions() {
        // Removing emptyTextWatcher before adding it again stops a second copy from being
        // attached.
        if (mask == null || replacement == null) {
            super.removeTextChangedListener(textWatcher);
            super.removeTextChangedListener(emptyTextWatcher);
            super.addTextChangedListener(emptyTextWatcher);
            return;
        }
        // Save mask positions for mask and replacement
        maskedPositions = MaskedEditText.getMaskedPositions(mask, replacement, null);

        // textWatcher is attached only on the first call that has both mask and replacement.
        if (isInitTextWatcher) return;
        super.removeTextChangedListener(emptyTextWatcher);
        super.addTextChangedListener(textWatcher);
        this.isInitTextWatcher = true;
    }

    /**
     * Requires start+length to lie within text; the result replaces that span with insertText and
     * leaves the cursor just after it.
     */
    private String insert(String text, ReplaceChange change) {
        if (change.insertText == null) return text == null ? "" : text;
        String prefixText = text.substring(0, change.start);
        String suffixText = text.substring(change.start + change.length);
        String insertText = change.insertText;
        int insertTextLength = insertText.length();
        // Clear replace change
        change.reset();
        // Update select position
        selectPosition = prefixText.length() + insertTextLength;
        return prefixText + insertText + suffixText;
    }

    /**
     * Function for translate position from masked text position to text position without mask
     *
     * @param start    position in masked text
     * @param next     search the closest following position instead of the preceding one
     * @param accurate set to whether the position matched exactly
     * @return index of the matching position, or -1 if none found
     */
    private int translatePosition(int start, boolean next, Accurate accurate) {
        // Returns the slot number, not a mask index: with the default mask, start 7 gives 3
        // exactly, and start 6 gives 3 when next is set or 2 otherwise, with accurate set to
        // false.
        final int maskedPositionTotal = maskedPositions.length;
        // Check apply mask advance
        if (maskedPositionTotal == 0) return -1;

        // Check direct position
        accurate.value = true;
        for (int i = 0; i < maskedPositionTotal; i++) {
            if (maskedPositions[i] == start) return i;
        }
        accurate.value = false;

        // Find closest position
        if (next) {
            for (int i = 0; i < maskedPositionTotal; i++) {
                if (maskedPositions[i] > start) return i;
            }
        } else {
            for (int i = maskedPositionTotal - 1; i > -1; i--) {
                if (maskedPositions[i] < start) return i;
            }
        }
        return -1;
    }

    /**
     * Function for translate position for mask
     *
     * @return mask position
     */
    public int translatePosition(int start) {
        // Clamps out-of-range slot numbers to the first or last slot instead of failing.
        if (start < 0) return maskedPositions[0];
        if (start >= maskedPositions.length) return maskedPositions[maskedPositions.length - 1];
        return maskedPositions[start];
    }

    /**
     * This function returns data that is in the input except the
     * characters in the mask
     *
     * @return text without mask, or text if component not apply mask
     */
    public String getUnmaskedText() {
        return MaskedEditText.getTextFromMask(this.mask, this.getText().toString(), replacement);
    }

    /**
     * Both overrides ignore outside watchers, so the masking watchers cannot be doubled or removed
     * from outside.
     */
    @Override
    public final void addTextChangedListener(TextWatcher watcher) {
    }

    @Override
    public final void removeTextChangedListener(TextWatcher watcher) {
    }

    /**
     * Interface definition for a callback to be invoked
     * when data masked changed.
     */
    public interface OnTextChangedListener {
        /**
         * Callback to be invoked when text is changed.
         */
        void change(String beforeText, String afterText);
    }

    /**
     * insertText null means nothing is pending; an empty string with a length is a pure deletion.
     */
    private static class ReplaceChange {
        String insertText;
        int start;
        int length;

        void change(String insertText, int start, int length) {
            this.insertText = insertText;
            this.start = start;
            this.length = length;
        }

        void reset() {
            this.insertText = null;
            this.start = 0;
            this.length = 0;
        }
    }

    /**
     * Out-parameter that translatePosition sets to tell callers whether start was itself a slot
     * index.
     */
    public static class Accurate {
        boolean value;
    }

    @Override
    public Parcelable onSaveInstanceState() {
        // The parent state is discarded; only the unmasked text, mask and replacement are kept.
        super.onSaveInstanceState();

        Saver ss = new Saver();
        ss.unmaskedText = this.getUnmaskedText();
        ss.mask = this.mask;
        ss.replacement = this.replacement;

        return ss;
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        // The parent receives the empty state, matching the parent state that was not saved.
        super.onRestoreInstanceState(AbsSavedState.EMPTY_STATE);

        if (state instanceof Saver) {
            Saver ss = (Saver) state;
            // Mask and replacement are restored before the text, so the slot indices and watchers
            // are in place when the text is set.
            this.setMask(ss.mask);
            this.setReplacement(ss.replacement);
            this.setText(ss.unmaskedText);
        }
    }

    private static class Saver implements Parcelable {
        public static final Parcelable.Creator<Saver> CREATOR = new Parcelable.Creator<Saver>() {
            public Saver createFromParcel(Parcel in) {
                return new Saver(in);
            }

            public Saver[] newArray(int size) {
                return new Saver[size];
            }
        };
        String unmaskedText;
        String mask;
        String replacement;

        public Saver() {
        }


        // parcel part
        protected Saver(Parcel in) {
            this.unmaskedText = in.readString();
            this.mask = in.readString();
            this.replacement = in.readString();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            // Write order must match the read order in the Parcel constructor: unmaskedText, mask,
            // replacement.
            out.writeString(this.unmaskedText);
            out.writeString(this.mask);
            out.writeString(this.replacement);
        }
    }
}
