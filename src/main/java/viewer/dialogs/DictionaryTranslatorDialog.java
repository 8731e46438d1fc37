/*
 * Shows a dialog that either translates the given text or looks up its dictionary definition,
 * switching between the two with its positive button. The constructor builds the views and calls
 * refresh, which resets the view state and then starts loadDefinition, or loadLanguages followed
 * by translate, depending on the mode. The requests run on background tasks whose results are
 * applied in onPostExecute. Those results are cached in fields so that switching modes back and
 * forth reuses them. A count of translated characters is kept in the tool preferences and checked
 * before each translation request. The caller receives limit, language-list and translator-app
 * events through Listener, and can read the chosen languages through the getters.
 */
package viewer.dialogs;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.text.Html;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.AlignmentSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.LeadingMarginSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.text.style.TabStopSpan;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import app.listing.LanguageSpinnerAdapter;
import com.soldebex.pdf.tools.s;
import com.soldebex.pdf.utils.ao;
import com.soldebex.pdf.utils.c_2;
import com.soldebex.pdf.utils.m;
import com.pelvivik.pdfconverter.pdf.editor.R;
import dictionary.DictionaryService;
import util.AppHelper;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * An AlertDialog with a custom view. Its mode flag, cached results and spinner flags are shared by
 * the view callbacks and the background tasks, all of which touch the views from onPostExecute or
 * from click and selection callbacks.
 */
public class DictionaryTranslatorDialog extends AlertDialog {

    private Context context;
    private Activity activity;
    private ImageView translatorLogo;
    private ImageView dictionaryLogo;
    private RelativeLayout loadingView;
    private RelativeLayout languageView;
    private TextView titleView;
    private TextView bodyView;
    private TextView wordView;
    private Button positiveButton;
    private View view;
    private String text;
    private Spinner targetSpinner;
    private Spinner sourceSpinner;
    private LanguageSpinnerAdapter targetAdapter;
    private LanguageSpinnerAdapter sourceAdapter;
    private List<DictionaryService.Language> languages;
    /**
     * Handles of the most recent background tasks. Each new request overwrites its handle, so
     * cancelTasks reaches only the latest task of each kind.
     */
    private m<Void, Void, DictionaryService.TranslationResult> translateTask;
    private m<Void, Void, List<DictionaryService.Language>> languagesTask;
    private m<Void, Void, DictionaryService.DefinitionResult> definitionTask;
    /**
     * Characters translated so far, as read from the tool preferences by translate. It is
     * increased and written back after each successful request.
     */
    private int usedChars;
    /**
     * Cached word and formatted definition from the last successful lookup. loadDefinition shows
     * them again without a new request while both are non-null.
     */
    private String word;
    private SpannableStringBuilder definition;
    /**
     * True shows the dictionary and false shows the translator. The positive button flips it, and
     * refresh reads it.
     */
    private Boolean isDictionaryMode;
    private String sourceLang;
    /**
     * Set only when the user picks a language in the matching spinner. A language taken from
     * detection does not set it.
     */
    private Boolean sourceChanged = false;
    private String targetLang;
    private Boolean targetChanged = false;
    /**
     * Starts true so that the spinner's first selection callback only clears it instead of
     * translating again.
     */
    private Boolean sourceInitialized = true;
    private Boolean targetInitialized = true;
    /**
     * Forces translate to make a new request even when lastTranslation is cached. It is cleared
     * after a successful translation.
     */
    private Boolean needsTranslation = true;
    private String lastTranslation;
    /**
     * Locale language captured at construction and passed to getLanguages, so the fetched language
     * names follow the device language.
     */
    private String systemLang;
    private Listener listener;

    public DictionaryTranslatorDialog(Context context, Activity activity, String text,
                                      Boolean isDictionaryMode, List<DictionaryService.Language>
                                              languages, String sourceLang, String targetLang) {
        super(context);

        this.context = context;
        this.activity = activity;
        this.text = text;
        this.isDictionaryMode = isDictionaryMode;
        this.languages = languages;
        this.sourceLang = sourceLang;
        this.targetLang = targetLang;
        this.systemLang = Locale.getDefault().getLanguage();

        LayoutInflater inflater = LayoutInflater.from(this.context);
        // Inflated with no parent and handed to the dialog later through setView. The fields below
        // are all looked up from this one view.
        view = inflater.inflate(R.layout.dialog_dictionary_translator,
                null);

        //Set up the title view
        titleView = view.findViewById(R.id.dialog_dictionary_translator_title);

        //Set up the body view
        bodyView = view.findViewById(R.id.dialog_dictionary_translator_text_body);

        //Set up the button view
        positiveButton = view.findViewById(R.id.dialog_dictionary_translator_positive_btn);

        dictionaryLogo = view.findViewById(R.id.dialog_dictionary_attribution_logo);
        translatorLogo = view.findViewById(R.id.dialog_translator_attribution_logo);

        //Set up loading view
        loadingView = view.findViewById(R.id.dialog_dictionary_translator_loading_progress);

        //Set up word view
        wordView = view.findViewById(R.id.dialog_dictionary_translator_word);

        //Set up language spinners
        languageView = view.findViewById(R.id.dialog_dictionary_translator_language_view);
        sourceSpinner = view.findViewById(R.id.dialog_dictionary_translator_source_lang_spinner);
        targetSpinner = view.findViewById(R.id.dialog_dictionary_translator_target_lang_spinner);
        // Runs before the spinner listeners are attached and before setListener can be called. A
        // first translation started here therefore never takes the listener paths in translate,
        // and it falls back to showMessage instead.
        refresh();

        // Flip arrow Horizontally on RTL layout
        if (ao.g(this.context)) {
            ImageView languageArrow = view.findViewById(R.id.dialog_dictionary_translator_language_arrow);
            languageArrow.setScaleX(-1);
        }

        sourceSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                String lang = sourceAdapter.getLanguage(position);
                if (lang != null) {
                    // The first selection callback after the listener is attached is skipped,
                    // which covers the one the spinner fires when it is first laid out, as is the
                    // one that follows a move to a detected source language. Every
                    // later pick stores the language, marks the change and translates again. A
                    // null language neither translates nor uses up the skip.
                    if (sourceInitialized == false) {
                        DictionaryTranslatorDialog.this.sourceLang = lang;
                        sourceChanged = true;
                        needsTranslation = true;
                        // Hides the old translation and shows the loading indicator until the new
                        // request's onPostExecute replaces it.
                        bodyView.setVisibility(View.GONE);
                        loadingView.setVisibility(View.VISIBLE);
                        translate();
                    } else sourceInitialized = false;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // Follows the same skip rule as the source spinner, using targetInitialized. The target
        // side has no detected-language path, so only its initial callback is skipped.
        targetSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                String lang = targetAdapter.getLanguage(position);
                if (lang != null) {
                    if (targetInitialized == false) {
                        DictionaryTranslatorDialog.this.targetLang = lang;
                        targetChanged = true;
                        needsTranslation = true;
                        bodyView.setVisibility(View.GONE);
                        loadingView.setVisibility(View.VISIBLE);
                        translate();
                    } else targetInitialized = false;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // Opens the translator's site in a browser through the hosting activity.
        translatorLogo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse("http://translate.google.com"));
                browserIntent.addCategory(Intent.CATEGORY_BROWSABLE);
                DictionaryTranslatorDialog.this.activity.startActivity(browserIntent);
            }
        });

        // Opens the dictionary site's home page. After a successful definition this listener is
        // replaced by one that links to the looked-up word.
        dictionaryLogo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://www.wordnik.com/"));
                browserIntent.addCategory(Intent.CATEGORY_BROWSABLE);
                DictionaryTranslatorDialog.this.activity.startActivity(browserIntent);
            }
        });

        positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Flips between dictionary and translator mode. refresh then reloads the body from
                // the cache or from a new request.
                DictionaryTranslatorDialog.this.isDictionaryMode = !DictionaryTranslatorDialog.this.isDictionaryMode;
                refresh();
            }
        });
        setView(view);
        if (getWindow() != null) {
            // Clears the dim flag so that the screen behind the dialog stays undimmed.
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        }
        // Makes the links in the HTML messages that showMessage renders into the body respond to
        // taps.
        bodyView.setMovementMethod(new LinkMovementMethod());
    }

    //Getters and Setters
    public Boolean getSourceChanged() {
        return sourceChanged;
    }

    public Boolean getTargetChanged() {
        return targetChanged;
    }

    /**
     * The source code may also have been overwritten by the language the service detected, without
     * sourceChanged being set.
     */
    public String getSourceLang() {
        return sourceLang;
    }

    public String getTargetLang() {
        return targetLang;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * Cancels each task that was started, with interruption. The background bodies check
     * isCancelled only before they call the service, so a request already in flight may still
     * finish.
     */
    public void cancelTasks() {
        if (translateTask != null) {
            translateTask.cancel(true);
        }

        if (languagesTask != null) {
            languagesTask.cancel(true);
        }

        if (definitionTask != null) {
            definitionTask.cancel(true);
        }
    }

    /**
     * Sends translate request to {@link DictionaryService} and gets the translation of the word
     */
    private void translate() {
        //Check if google translator app is installed first
        if (listener != null && ao.d(context,
                "com.google.android.apps.translate")) {
            // When a listener is set and the check above passes, the dialog closes and the text
            // goes to the listener instead of being translated in place.
            dismiss();
            listener.onOpenTranslator(text);
        } else {
            // Only text of 75 characters or fewer that isPhrase does not reject is sent. For
            // example, "hello world" passes, but "one two three" goes to the length branch below.
            if (text.length() <= 75 && !isPhrase(text)) {
                // Reuses lastTranslation unless a spinner change or the first request has set
                // needsTranslation.
                if (lastTranslation == null || needsTranslation) {
                    SharedPreferences settings = s.getToolPreferences(getContext());
                    usedChars = settings.getInt("google_translate_used_chars", 0);
                    // Requests are made only while the stored count is under 10000. Otherwise the
                    // request is refused in the else branch without calling the service.
                    if (usedChars < 10000) {
                        translateTask = new m<Void, Void, DictionaryService.TranslationResult>(context) {
                            @Override
                            protected DictionaryService.TranslationResult doInBackground(Void... voids) {
                                // When the source and target are the same, the original text comes
                                // back as the result and the service is not called.
                                if (targetLang.equals(sourceLang)) {
                                    return DictionaryService.getInstance().new TranslationResult(text,
                                            sourceLang, false);
                                } else {
                                    if (isCancelled()) {
                                        return null;
                                    }

                                    // With no context available, the task returns null without
                                    // calling the service.
                                    Context context = d();
                                    if (context == null) {
                                        return null;
                                    }

                                    return DictionaryService.getInstance().translate(text, sourceLang, targetLang,
                                            context);
                                }
                            }

                            @Override
                            protected void onPostExecute(DictionaryService.TranslationResult result) {
                                Context context = d();
                                if (context == null) {
                                    return;
                                }

                                // On success the translation is cached and shown, and the word
                                // view is hidden because it holds a title only in dictionary mode
                                // or in messages.
                                if (result != null && !result.hasError()) {
                                    lastTranslation = result.getText();
                                    loadingView.setVisibility(View.GONE);
                                    wordView.setVisibility(View.GONE);
                                    bodyView.setText(result.getText());
                                    bodyView.scrollTo(0, 0);
                                    bodyView.setVisibility(View.VISIBLE);

                                    //Detected and selected source language are different
                                    Boolean reCalc = false;
                                    // The service reports the language it detected. When that
                                    // differs from the selected source, the dialog adopts it and
                                    // moves the spinner to that language.
                                    if (!sourceLang.equals(result.getSourceLanguage())) {
                                        sourceLang = result.getSourceLanguage();
                                        int position = sourceAdapter.findPosition(sourceLang);
                                        // Index 0 is the detect-language entry, so only a real
                                        // language position is selected.
                                        if (position > 0) {
                                            if (position != sourceSpinner.getSelectedItemPosition()) {
                                                // Arms the skip only when the selection will
                                                // actually change, because the spinner fires a
                                                // callback only on a change. An unused skip would
                                                // otherwise swallow the user's next pick.
                                                sourceInitialized = true;
                                            }
                                            sourceSpinner.setSelection(position);
                                        }
                                        reCalc = true;
                                    }

                                    // Clearing the flag makes the next call to translate, such as
                                    // after a mode toggle, reuse lastTranslation.
                                    needsTranslation = false;
                                    SharedPreferences settings = s.getToolPreferences(context);
                                    SharedPreferences.Editor editor = settings.edit();
                                    // A request whose detected source differs from the selected
                                    // one is counted twice. For example, a 20-character text adds
                                    // 40 instead of 20.
                                    usedChars += reCalc ? text.length() * 2 : text.length();
                                    editor.putInt("google_translate_used_chars", usedChars);
                                    editor.apply();
                                } else if (result != null && result.hasError()) {
                                    // The limit error is recognised by comparing its title with
                                    // the localized limit title. Only that case, with a listener
                                    // set, closes the dialog and reports true.
                                    if (result.getErrorTitle().equals(DictionaryTranslatorDialog.this.context
                                            .getString(R.string.translator_error_user_limit_reached_title))
                                            && listener != null) {
                                        dismiss();
                                        listener.onLimitReached(true);
                                    } else
                                        showMessage(result.getErrorMessage(), result.getErrorTitle());
                                } else
                                    showMessage(DictionaryTranslatorDialog.this.context.getString(R.string.translator_error_general),
                                            DictionaryTranslatorDialog.this.context.getString(R.string.dictionary_translator_error_title));
                            }
                        };
                        translateTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    } else {
                        // The stored quota is used up. A listener gets onLimitReached(true);
                        // otherwise the limit message is shown in the body.
                        if (listener != null) {
                            dismiss();
                            listener.onLimitReached(true);
                        } else
                            showMessage(context.getString(R.string.translator_error_user_limit_reached_msg) +
                                            context.getString(R.string.translator_error_limit_reached_body),
                                    context.getString(R.string.translator_error_user_limit_reached_title));
                        c_2.a().a(1002, "User reached limit", 10010);
                    }
                } else {
                    // Shows the cached translation without any request or quota use.
                    loadingView.setVisibility(View.GONE);
                    bodyView.setText(lastTranslation);
                    bodyView.scrollTo(0, 0);
                    bodyView.setVisibility(View.VISIBLE);
                }
            } else {
                // The text is too long or is a phrase. The listener gets false here, which
                // separates this case from the quota cases that pass true.
                if (listener != null) {
                    dismiss();
                    listener.onLimitReached(false);
                } else
                    showMessage(context.getString(R.string.translator_error_string_length_exceeded_msg) +
                                    context.getString(R.string.translator_error_limit_reached_body),
                            context.getString(R.string.translator_error_string_length_exceeded_title));

            }
        }
    }

    private void loadDefinition() {
        // Both cached parts must be present. After a failed or empty build, definition is null, so
        // a new request is made.
        if (definition != null && word != null) {
            bodyView.setText(definition);
            wordView.setText(word);
            loadingView.setVisibility(View.GONE);
            wordView.setVisibility(View.VISIBLE);
            bodyView.setVisibility(View.VISIBLE);
        } else {
            definitionTask = new m<Void, Void, DictionaryService.DefinitionResult>(context) {
                @Override
                protected DictionaryService.DefinitionResult doInBackground(Void... voids) {
                    if (isCancelled()) {
                        return null;
                    }

                    Context context = d();
                    if (context == null) {
                        return null;
                    }

                    // The lookup uses the full original text.
                    return DictionaryService.getInstance().define(text, context);
                }

                @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
                @Override
                protected void onPostExecute(final DictionaryService.DefinitionResult result) {
                    if (d() == null) {
                        return;
                    }
                    // On success the word is shown with its formatted definition. On failure the
                    // service's error message is shown under the dictionary error title.
                    if (result.isSuccessful()) {
                        word = result.getData().getWord();
                        // For RTL texts set the text alignment and text direction
                        if (ao.a() && ao.b(word)) {
                            wordView.setTextDirection(View.TEXT_DIRECTION_RTL);
                            wordView.setGravity(Gravity.START);
                        }
                        wordView.setText(word);
                        // buildDefinition has already shown an error message when it returns an
                        // empty builder. Nulling the cache makes the next refresh fetch again.
                        definition = buildDefinition(result.getData());
                        if (definition.length() == 0) {
                            definition = null;
                            return;
                        }
                        bodyView.setText(definition);
                        loadingView.setVisibility(View.GONE);
                        wordView.setVisibility(View.VISIBLE);
                        bodyView.setVisibility(View.VISIBLE);
                        // Replaces the home-page listener so that the logo links to the looked-up
                        // word's page.
                        dictionaryLogo.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // If encoding fails, the empty string remains and the link points
                                // at the bare words path.
                                String encodedUrl = "";
                                try {
                                    encodedUrl = URLEncoder.encode(result.getData().getWord(), "utf-8");
                                } catch (UnsupportedEncodingException e) {

                                }
                                Intent browserIntent = new Intent(Intent.ACTION_VIEW,
                                        Uri.parse("https://www.wordnik.com/words/" + encodedUrl));
                                browserIntent.addCategory(Intent.CATEGORY_BROWSABLE);
                                activity.startActivity(browserIntent);
                            }
                        });
                    } else {
                        showMessage(result.getErrorMessage(),
                                DictionaryTranslatorDialog.this.context.getResources().getString(R.string.dictionary_translator_error_title));
                    }
                }
            };
            definitionTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    private void loadLanguages(List<DictionaryService.Language> actualLanguages) {
        // There are three cases. Adapters built earlier are only shown again. A non-empty list
        // passed in builds them at once. Otherwise the list is fetched in the background.
        if (sourceAdapter != null && targetAdapter != null) {
            languageView.setVisibility(View.VISIBLE);
        } else if (actualLanguages != null && actualLanguages.size() != 0) {
            // Each spinner gets its own copy, so adding the detect entry to the source list leaves
            // the target list unchanged.
            List<DictionaryService.Language> formattedLanguages = new ArrayList<>(actualLanguages);

            targetAdapter = new LanguageSpinnerAdapter(getContext(), R.layout.translator_language_row_item,
                    formattedLanguages);
            targetAdapter.setDropDownViewResource(R.layout.translator_language_row_item);
            targetSpinner.setAdapter(targetAdapter);

            List<DictionaryService.Language> formattedLanguages2 = new ArrayList<>(actualLanguages);
            // The detect-language entry has an empty code and sits at index 0 of the source list
            // only.
            DictionaryService.Language language = DictionaryService.getInstance().new Language();
            language.setName(context.getResources().getString(R.string.spinner_translate_languages_detect_language));
            language.setCode("");
            formattedLanguages2.add(0, language);

            sourceAdapter = new LanguageSpinnerAdapter(getContext(), R.layout.translator_language_row_item,
                    formattedLanguages2);
            sourceAdapter.setDropDownViewResource(R.layout.translator_language_row_item);
            sourceSpinner.setAdapter(sourceAdapter);

            if (sourceAdapter != null) {
                // Only positions above 0 are applied. The source spinner therefore keeps its
                // default when the saved code is the detect entry or is not found, and the target
                // spinner applies the same rule.
                int position = sourceAdapter.findPosition(sourceLang);
                if (position > 0) {
                    sourceSpinner.setSelection(position);
                }
            }
            if (targetAdapter != null) {
                int position = targetAdapter.findPosition(targetLang);
                if (position > 0) {
                    targetSpinner.setSelection(position);
                }
            }

            languageView.setVisibility(View.VISIBLE);
        } else {
            // No languages were supplied, so they are fetched. The adapters and selections are
            // built in onPostExecute in the same way as the branch above.
            languagesTask = new m<Void, Void, List<DictionaryService.Language>>(context) {
                @Override
                protected List<DictionaryService.Language> doInBackground(Void... voids) {
                    if (isCancelled()) {
                        return null;
                    }
                    // Language names are requested in the device language captured at
                    // construction.
                    return DictionaryService.getInstance().getLanguages(systemLang);
                }

                @Override
                protected void onPostExecute(List<DictionaryService.Language> languages) {
                    Context context = d();
                    if (context == null) {
                        return;
                    }
                    if (languages != null) {

                        // Only the first "zh" entry is rewritten, because the loop stops there.
                        for (int i = 0; i < languages.size(); i++) {
                            // Service returns zh (China) instead of zh-CN
                            String code = languages.get(i).getCode();
                            if (code.equals("zh")) {
                                languages.get(i).setCode("zh-CN");
                                break;
                            }
                        }

                        // The listener receives the list, with the code already rewritten, before
                        // the adapters are built. A caller can keep it and pass it to a later
                        // dialog to skip this fetch.
                        if (listener != null) {
                            listener.onLanguagesLoaded(languages);
                        }

                        List<DictionaryService.Language> formattedLanguages = new ArrayList<>(languages);

                        targetAdapter = new LanguageSpinnerAdapter(context, R.layout.translator_language_row_item,
                                formattedLanguages);
                        targetAdapter.setDropDownViewResource(R.layout.translator_language_row_item);
                        targetSpinner.setAdapter(targetAdapter);

                        List<DictionaryService.Language> formattedLanguages2 = new ArrayList<>(languages);
                        //Add detect language option
                        DictionaryService.Language language = DictionaryService.getInstance().new Language();
                        language.setName(DictionaryTranslatorDialog.this.context
                                .getResources().getString(R.string.spinner_translate_languages_detect_language));
                        language.setCode("");
                        formattedLanguages2.add(0, language);

                        sourceAdapter = new LanguageSpinnerAdapter(context, R.layout.translator_language_row_item,
                                formattedLanguages2);
                        sourceAdapter.setDropDownViewResource(R.layout.translator_language_row_item);
                        sourceSpinner.setAdapter(sourceAdapter);

                        if (sourceAdapter != null) {
                            int position = sourceAdapter.findPosition(sourceLang);
                            if (position > 0) {
                                sourceSpinner.setSelection(position);
                            }
                        }
                        if (targetAdapter != null) {
                            int position = targetAdapter.findPosition(targetLang);
                            if (position > 0) {
                                targetSpinner.setSelection(position);
                            }
                        }

                        languageView.setVisibility(View.VISIBLE);
                    } else {
                        // A null list means the fetch failed, so a general error replaces the body
                        // and the language row stays hidden.
                        showMessage(DictionaryTranslatorDialog.this.context.getString(R.string.translator_error_general),
                                DictionaryTranslatorDialog.this.context.getString(R.string.dictionary_translator_error_title));
                    }
                }
            };
            languagesTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Refresh the dialog to either translator or dictionary mode.
     */
    private void refresh() {
        // Every refresh starts from the loading state with the body, the word and the languages
        // hidden. The branches below reveal only what their result needs.
        loadingView.setVisibility(View.VISIBLE);
        bodyView.setVisibility(View.GONE);
        wordView.setVisibility(View.GONE);
        languageView.setVisibility(View.GONE);
        if (isDictionaryMode) {
            titleView.setText(context.getString(R.string.dictionary_title));
            positiveButton.setText(context.getString(R.string.tools_qm_translate));
            dictionaryLogo.setVisibility(View.VISIBLE);
            translatorLogo.setVisibility(View.GONE);
        } else {
            titleView.setText(context.getString(R.string.translator_title));
            positiveButton.setText(context.getString(R.string.tools_qm_define));
            dictionaryLogo.setVisibility(View.GONE);
            translatorLogo.setVisibility(View.VISIBLE);
        }
        // Without a network, a message is shown and no request is made.
        if (!AppHelper.isNetworkConnected(context)) {
            showMessage(context.getResources().getString(R.string.dictionary_translator_error_no_network),
                    context.getString(R.string.dictionary_translator_error_title));
        } else if (!text.equals("")) {
            bodyView.setText("");
            if (isDictionaryMode) {
                loadDefinition();
            } else {
                // The translation starts alongside the language load and does not wait for the
                // spinners to be filled.
                loadLanguages(languages);
                translate();
            }
        }
    }

    /**
     * Formats the definition data into styled text: each word in italics, its numbered definitions
     * indented, and the attribution centred at the end. A blank line at half size follows every
     * word and every definition. For example, the word "run" with two senses gives "run", a blank
     * line, "1:  to move fast", a blank line, "2:  to operate", a blank line, and then the
     * attribution.
     */
    private SpannableStringBuilder buildDefinition(DictionaryService.DefinitionData data) {

        SpannableStringBuilder builder = new SpannableStringBuilder();

        //Guard against incorrect reply from server
        if (data.getWords() == null || data.getDefinitions() == null || data.getWords().size() == 0
                || data.getDefinitions().size() == 0) {
            showMessage(context.getString(R.string.dictionary_error_general),
                    context.getString(R.string.dictionary_translator_error_title));
            // Returns an empty builder after the error message is shown; the caller then keeps that
            // message.
            return builder.append("");
        }

        ArrayList<String> words = data.getWords();
        HashMap<String, ArrayList<String>> wordsAndDefinitions =
                data.getDefinitions();

        //Indent the definition the left
        final int indent = (int) context.getResources().getDimension(R.dimen.dictionary_text_indent);
        String text, word;
        ArrayList<String> definitions;
        for (int i = 0; i < words.size(); ++i) {

            //Write out the word
            int start = builder.length();
            // The span bounds are taken before the append, so the style covers exactly the new
            // word. With an empty builder and the word "run", the italics span from 0 to 3.
            int len = start + words.get(i).length();
            builder.append(words.get(i));
            builder.setSpan(new StyleSpan(Typeface.ITALIC), start, len,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            //Put two new line characters
            SpannableStringBuilder newLineSpan = new SpannableStringBuilder("\n\n");
            //setting the style to RelativeSizeSpan(0.5f) makes the size of the new line
            // characters half that of other characters
            newLineSpan.setSpan(new RelativeSizeSpan(0.5f), 0,
                    newLineSpan.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            builder.append(newLineSpan);

            //Then get the definition(s)
            word = words.get(i);
            // Each entry in the word list is used as the key into the definitions map.
            definitions = wordsAndDefinitions.get(word);

            int arraySize = definitions.size(), number = 0;
            String definition;
            for (int j = 0; j < arraySize; j++) {
                definition = definitions.get(j);
                // The numbering restarts at 1 for each word, so the second sense reads "2:  "
                // followed by its text.
                text = ++number + ":  " + definition;
                SpannableStringBuilder ssb = new SpannableStringBuilder(text);
                len = ssb.length();
                // Both spans use the same indent, so wrapped lines of a definition line up under
                // its first line.
                ssb.setSpan(new TabStopSpan() {
                    @Override
                    public int getTabStop() {
                        return indent;
                    }
                }, 0, len, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                ssb.setSpan(new LeadingMarginSpan.Standard(indent, indent), 0, len,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                builder.append(ssb);

                //Put two new line characters
                newLineSpan = new SpannableStringBuilder("\n\n");
                //setting the style to RelativeSizeSpan(0.5f) makes the size of the new line
                // characters half that of other characters
                newLineSpan.setSpan(new RelativeSizeSpan(0.5f), 0, newLineSpan.length(),
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                builder.append(newLineSpan);
            }
        }

        //Now put the attribute:
        String attribute = data.getAttribution();
        // The attribution span starts at the current end of the builder, so it covers only the
        // attribution text.
        int start = builder.length();
        int len = start + attribute.length();
        builder.append(attribute);
        StyleSpan styleSpan = new StyleSpan(Typeface.ITALIC);
        builder.setSpan(styleSpan, start, len, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        Layout.Alignment alignment = Layout.Alignment.ALIGN_CENTER;
        AlignmentSpan alignSpan = new AlignmentSpan.Standard(alignment);
        builder.setSpan(alignSpan, start, len, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        // The attribution is drawn in its own color, centred and in italics, to set it apart from
        // the definitions above.
        ForegroundColorSpan fcSpan = new ForegroundColorSpan(context.getResources().getColor(R.color.dictionary_attribution_text));
        builder.setSpan(fcSpan, start, len, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        return builder;
    }

    /**
     * Counts word runs letter by letter and returns true once more than two are found. A run is
     * counted when a non-letter ends it, or when a letter is the last character. For example,
     * "hello world" counts 2 and returns false, while "a b c." counts 3 and returns true.
     */
    public static boolean isPhrase(String text) {
        int count = 0;
        boolean beginSpace = false;
        int length = text.length();
        int last = length - 1;
        for (int i = 0; i < text.length(); i++) {
            // A letter opens a run unless it is the last character, which the third branch counts
            // at once.
            if (Character.isLetter(text.charAt(i)) && i != last) {
                beginSpace = true;
            } else if (!Character.isLetter(text.charAt(i)) && beginSpace) {
                beginSpace = false;
                count++;
            } else if (Character.isLetter(text.charAt(i)) && i == last) {
                count++;
            }
            // Returns as soon as the third run is counted, without reading the rest of the text.
            if (count > 2) {
                return true;
            }
        }
        return false;
    }

    /**
     * Show message body view
     *
     * @param message The message to be shown in the body
     * @param title   The title of the body message
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void showMessage(String message, String title) {
        // For RTL texts set the text alignment and text direction
        if (ao.a() && ao.b(title)) {
            wordView.setTextDirection(View.TEXT_DIRECTION_RTL);
            wordView.setGravity(Gravity.START);
            bodyView.setTextDirection(View.TEXT_DIRECTION_RTL);
            bodyView.setGravity(Gravity.START);
        }
        // The message is parsed as HTML, so tags in the string resources become styled spans and
        // links. The title is set as plain text in the word view.
        SpannableStringBuilder text = new SpannableStringBuilder();
        text.append(Html.fromHtml(message.toString()));
        wordView.setText(title);
        bodyView.setText(text);
        bodyView.scrollTo(0, 0);
        // Messages replace whatever the body showed. The language row and the loader are hidden,
        // so an error in translator mode also hides the spinners.
        languageView.setVisibility(View.GONE);
        loadingView.setVisibility(View.GONE);
        wordView.setVisibility(View.VISIBLE);
        bodyView.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onStart() {
        super.onStart();

        //Measure the required size of the view to account for larger text sizes
        //the height and width will be dynamically adjusted to fit the text in it
        view.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        // Measuring with UNSPECIFIED specs gives the height the content wants without any limit
        // from the screen.
        int neededHeight = view.getMeasuredHeight();
        DisplayMetrics metrics = getContext().getResources().getDisplayMetrics();
        int maxHeightAllowed = (int) ((double) metrics.heightPixels * 0.9);
        int maxWidthAllowed = (int) ((double) metrics.widthPixels * 0.9);

        //if the AlertDialog is too large for the screen, restrict its content height
        if (maxWidthAllowed <= neededHeight || maxHeightAllowed <= neededHeight) {
            int shrinkSize = maxHeightAllowed < maxWidthAllowed ? maxHeightAllowed : maxWidthAllowed;
            int extraSpaceNeeded = neededHeight - shrinkSize;
            LinearLayout linearLayout = view.findViewById(R.id.dialog_dictionary_translator_content_view);
            ViewGroup.LayoutParams params = linearLayout.getLayoutParams();
            int height = (int) context.getResources().getDimension(R.dimen.dictionary_translator_dialog_content_view_height);
            // Continuing the example, the shrink size is min(1728, 972) = 972, so the extra space
            // is 128. The content height becomes the dimension value minus (int)(128 * 1.1) = 140.
            params.height = height - (int) ((double) extraSpaceNeeded * 1.1);
            linearLayout.setLayoutParams(params);
        }

        //Set the dialog width, shrunk to fit the screen when needed
        if (ao.a(context)) {
            int widthDP = (int) context.getResources().getDimension(R.dimen.dictionary_translator_dialog_width);
            int width;
            // When the configured width reaches either limit, the width becomes 95% of the smaller
            // limit. For example, 972 gives 923.
            if (maxWidthAllowed <= widthDP || maxHeightAllowed <= widthDP) {
                int shrinkSize = maxHeightAllowed < maxWidthAllowed ? maxHeightAllowed : maxWidthAllowed;
                width = (int) ((double) shrinkSize * 0.95);
            } else {
                width = widthDP;
            }
            if (getWindow() != null) {
                WindowManager.LayoutParams params = getWindow().getAttributes();
                params.width = width;
                getWindow().setAttributes(params);
            }
        }
    }

    /**
     * Callbacks to the caller. Each of them except onLanguagesLoaded is called right after dismiss
     * closes the dialog.
     */
    public interface Listener {
        void onLanguagesLoaded(List<DictionaryService.Language> languages);

        void onOpenTranslator(String text);

        /**
         * Called with true for the stored quota or the service's limit error, and with false when
         * the text is too long or is a phrase.
         */
        void onLimitReached(boolean operationLimitReached);
    }
}
