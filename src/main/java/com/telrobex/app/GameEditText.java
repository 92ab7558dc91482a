/*
 * Hidden, zero-size text field that turns soft keyboard edits into native calls:
 * JniApp.onKeyPressed gets each added piece of text and an empty string for each deleted
 * character, while Enter, the IME done or next action and the back key end entry through
 * onDoneKeyPressed. The dirty flag is set when text is added and cleared on submit or restore, and
 * deletions reach the native side only while it is set.
 */
package com.telrobex.app;

import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telrobex.JniApp;

@SuppressWarnings("deprecation")
class GameEditText extends EditText {
    
    // variables
    protected boolean keyboardShowing = false;
    /**
     * True once text has been added since the last submit or restore; the copy constructor carries
     * it and keyboardShowing over to a new instance.
     */
    protected boolean dirty = false;
    
    // references
    private GameActivity activity;
    
    public GameEditText (GameActivity a) {
        // Built on the application context; the activity is kept separately for its hideKeyboard
        // calls.
        super(a.getApplication());
        
        activity = a;
        
        // configure some basics
        setId(0);
        setCursorVisible(false);
        setFocusable(true);
        setFocusableInTouchMode(true);
        
        // Zero width and height keep the field out of sight while it still takes focus and
        // keyboard input.
        setLayoutParams(new LinearLayout.LayoutParams(0, 0));
        setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        setImeOptions(EditorInfo.IME_ACTION_SEND | EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        
        // create some listeners
        setOnKeyListener(new OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                boolean result = false;
                // Returning true consumes the key, so Enter and DEL are not also applied to the
                // field's own text, and HENKAN is swallowed with no native call.
                if((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
                    dirty = false;
                    JniApp.onDoneKeyPressed(true);
                    a.hideKeyboard(true);
                    result = true;
                }
                else if((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_DEL)) {
                    JniApp.onKeyPressed(new String());
                    result = true;
                }
                else if((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_HENKAN)) {
                    result = true;
                }
                return result;
            }
        });
        
        addTextChangedListener(new TextWatcher() {
            private String replaced = "";
            public void afterTextChanged(Editable s) {}
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Saves the text about to be replaced so onTextChanged can compare it with the
                // text that replaced it.
                replaced = s.subSequence(start, start + count).toString();
            }
            // Examples: typing "c" after "ab" gives before 0, count 1 and sends "c"; composing
            // "te" growing to "tea" gives before 2, count 3 and sends "a"; autocorrect of "teh" to
            // "the" sends three empty strings, then "the"; composing "tea" shrinking to "te" sends
            // one empty string.
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String added = s.subSequence(start, start + count).toString();
                if (count < before) {
                    // Indicates a deletion: one DEL per removed character, or per replaced one and
                    // then the shorter text that replaced them
                    if (dirty) {
                        boolean kept = replaced.startsWith(added);
                        for (int i = kept ? count : 0; i < before; i++) {
                            JniApp.onKeyPressed(new String()); // treat this as DEL
                        }
                        if (!kept) {
                            JniApp.onKeyPressed(added);
                        }
                    }
                }
                else {
                    dirty = true;
                    if (!added.startsWith(replaced)) {
                        // Replaced by other text: one DEL per replaced character, then the new text.
                        for (int i = 0; i < before; i++) {
                            JniApp.onKeyPressed(new String());
                        }
                        JniApp.onKeyPressed(added);
                    }
                    else if (before == 0) {
                        // Only the text after start (or after start + before, when the replaced
                        // text was extended) is sent, which makes each change arrive as the newly
                        // added characters.
                        JniApp.onKeyPressed(s.toString().substring(start));
                    }
                    else if (count > before) {
                        // Equal-length text that starts with the replaced text is identical to it,
                        // so that case sends nothing.
                        JniApp.onKeyPressed(s.toString().substring(start + before));
                    }
                }
            }
        });
        
        setOnEditorActionListener(new OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                // Ends entry like Enter: submitted, dirty cleared, keyboard hidden.
                if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_NEXT) {
                    
                    dirty = false;
                    JniApp.onDoneKeyPressed(true);
                    a.hideKeyboard(true);
                    
                    handled = true;
                }
                return handled;
            }
        });
    }
    
    public GameEditText (GameEditText editText, GameActivity a) {
        this(a);
        
        // hang on to state
        keyboardShowing = editText.keyboardShowing;
        dirty = editText.dirty;
    }
    
    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        // Back on key up ends entry without submitting; the event still goes on through
        // dispatchKeyEvent.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
            JniApp.onDoneKeyPressed(false);
            activity.hideKeyboard(false);
        }
        return super.dispatchKeyEvent(event);
    }
    
    /**
     * Clears both flags and tells the native side that entry ended without a submit.
     */
    public void onRestore() {
        keyboardShowing = false;
        dirty = false;
        JniApp.onDoneKeyPressed(false);
    }
}
