/*
 * Shows a dialog that lists the given languages by name. Tapping a row passes the matching
 * Language to the Callback without closing the dialog. The two buttons do only what the listeners
 * set on them do.
 */
package com.rendatia.smartlock;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists languages by name; tapping one hands it to the Callback. Listeners are read only in
 * onCreate, which runs on the first show(), so set them before showing.
 */
public class DialogLanguage extends Dialog {

    /**
     * Found in onCreate; null until the first show().
     */
    private Button yes, no;
    private Activity activity;
    private Callback mCallback;
    /**
     * Row positions index straight into this list, so it must not change after the dialog is
     * shown; the names shown are copied from it once, in onCreate.
     */
    private List<Language> languages;
    private View.OnClickListener mPositiveButtonListener;
    private View.OnClickListener mNegativeButtonListener;

    public DialogLanguage(Activity activity, Callback callback, List<Language> languages) {
        super(activity);
        this.activity = activity;
        this.mCallback = callback;
        this.languages = languages;
    }

    public void setPositiveButton(View.OnClickListener listener) {
        mPositiveButtonListener = listener;
    }

    public void setNegativeButtonListener(View.OnClickListener listener) {
        mNegativeButtonListener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Has to come before setContentView, or the window rejects the feature request.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_language);
        yes = (Button) findViewById(R.id.btn_yes);
        no = (Button) findViewById(R.id.btn_no);
        ListView list = (ListView) findViewById(R.id.list);

        // The adapter shows plain strings, so only the names are copied; the codes stay in
        // languages.
        List<String> names = new ArrayList<>();
        for (Language language : languages) {
            names.add(language.name);
        }
        list.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1, names));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                if (mCallback != null) {
                    // position matches the list index because the names were built from languages
                    // in the same order.
                    mCallback.languageSelected(languages.get(position));
                }
            }
        });

        if (mPositiveButtonListener != null) {
            yes.setOnClickListener(mPositiveButtonListener);
        }
        if (mNegativeButtonListener != null) {
            no.setOnClickListener(mNegativeButtonListener);
        }

        // A ColorDrawable of 0 is fully transparent, so only the layout's own background shows.
        getWindow().setBackgroundDrawable(new ColorDrawable(0));
    }

    /**
     * A display name and the locale code passed to setLocale.
     */
    public static class Language {
        public String name;
        public String code;
    }

    public interface Callback {
        void languageSelected(Language lang);
    }
}
