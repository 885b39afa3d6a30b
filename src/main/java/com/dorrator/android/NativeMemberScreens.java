/*
 * Builds the member screens as view trees in code and sends their forms to the session endpoint
 * through the Host. A page or sheet is drawn with the small layout helpers at the end of the
 * class, checked locally with invalid, weak and amount, then posted with host.post, host.upload or
 * send; reply lambdas redraw the part of the screen they concern. The fields status and refused
 * follow the form drawn or sent last: feedback() sets status when a form is drawn and focus() when
 * a request leaves, so showFormFeedback writes into the right line. Sheets and alerts go through
 * open(), whose list decides what counts as on screen and what closeDialog dismisses.
 */
package com.dorrator.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.GradientDrawable;
import android.text.InputFilter;
import android.text.InputType;
import android.util.Patterns;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Member screens: sign-in with account activation, registration, password recovery, sign-out,
 * settings, wallet, privacy, the overview and the referral network. Reads go through Host.get
 * with a failure callback and writes through Host.post or Host.upload. The activity applies the
 * session from replies and hands refusals and successes back through showFormFeedback, which
 * writes them into the form that was drawn or sent last.
 */
final class NativeMemberScreens {
    /** What the activity offers the member screens. */
    interface Host {
        Activity activity();
        /**
         * Returns the container that a page method draws its content into; the sheets of forgot
         * and network use NativeSheet instead.
         */
        LinearLayout screen(String title);
        JSONObject session();
        void setSession(JSONObject value);
        boolean canReadMember();
        /**
         * settingsShell and walletShell register their load runnable here, so the activity can
         * reread the page without rebuilding it.
         */
        void setPageRefresh(Runnable refresh);
        /**
         * Used by settingsShell to draw the signed-out prompt inside the account header container.
         */
        void accountPrompt(LinearLayout screen, String title);
        void requireAccount(Runnable continueTo);
        /**
         * Routes used from this class include login, register, forgot, signedin, account,
         * settings, privacy, logout, recharge and retrait.
         */
        void navigate(String route);
        void refresh();
        void get(String path, Map<String, String> values, NativeReply accepted);
        void get(String path, Map<String, String> values, NativeReply accepted, Runnable failed);
        void post(String path, Map<String, String> values, NativeReply accepted);
        void message(String text);
        void error(String text);
        void warning(String text);
        void success(String text);
        void external(String url);
        void image(ImageView view, String path);
        void image(ImageView view, String path, String sha256);
        /**
         * field is the name the chosen file is sent under, and mimes lists the types the picker
         * may offer.
         */
        void upload(String path, Map<String, String> values, String field, String[] mimes, NativeReply reply);
    }

    /** Receives the reply of a verified code together with the code that passed. */
    private interface Verified {
        /**
         * code is the six-digit value that passed the local check; the password recovery step
         * needs it again for forgot_reset.
         */
        void accept(JSONObject data, String code);
    }

    /**
     * Every post, get and upload made from this class goes to this one path, with the action
     * chosen by the "action" value.
     */
    private static final String SESSION = NativeAppActivity.SESSION;
    /**
     * Types offered for a profile photo; the recharge proof adds PDF.
     */
    private static final String[] PHOTO_TYPES = {"image/jpeg", "image/png", "image/webp"};
    private static final String[] PROOF_TYPES = {"image/jpeg", "image/png", "image/webp", "application/pdf"};
    /**
     * An e-mail keyboard, used for fields that accept an e-mail or a phone number.
     */
    private static final int IDENTIFIER = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS;
    private static final int PASSWORD = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD;
    /**
     * Digits with a decimal point; amount() also accepts a comma and turns it into a point.
     */
    private static final int AMOUNT = InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL;

    private final Host host;
    private final Activity app;
    /**
     * Sheets and alerts opened through open(); each leaves the list when dismissed.
     */
    private final List<AlertDialog> dialogs = new ArrayList<>();
    /** Feedback line of the form drawn or sent last. */
    private TextView status;
    /** Runs when that form is refused; the sign-in form uses it to offer the activation step. */
    private Runnable refused;
    /** The referral network read that failed, kept for retryNetworkRead. */
    private Runnable networkRetry;
    /** When the code of the current code step may be sent again, in epoch milliseconds. */
    private long codeDeadline;

    /**
     * The activity is read once and kept, since every view here is built on it.
     */
    NativeMemberScreens(Host host) {
        this.host = host;
        this.app = host.activity();
    }

    /**
     * The activation button appears once a sign-in is refused: the activity passes on only the
     * refusal's message, so the screen cannot tell an account awaiting activation from a wrong
     * password, and the server's message tells the user which applies.
     */
    void login() {
        LinearLayout page = host.screen("Connexion");
        copy(page, "Connectez-vous pour retrouver vos commandes, votre portefeuille et vos services.");
        LinearLayout form = card(page);
        EditText identifier = field(form, "E-mail ou téléphone", IDENTIFIER, 190);
        EditText password = field(form, "Mot de passe", PASSWORD, 72);
        TextView feedback = feedback(form);
        // Created before the sign-in button so the refused action can refer to it, but added to
        // the form only at the end, so it sits below that button.
        Button activate = NativeUi.button(app, "Activer mon compte avec un code", false, v -> {
            if (!invalid(identifier, value(identifier).isEmpty(), "Indiquez votre e-mail ou votre téléphone.")) {
                // Replaces the sign-in form inside its card with a code step for the identifier as
                // typed, without checking the password.
                activation(form, value(identifier));
            }
        });
        button(form, "Se connecter", true, () -> {
            if (invalid(identifier, value(identifier).isEmpty(), "Indiquez votre e-mail ou votre téléphone.")
                || invalid(password, password.getText().length() == 0, "Indiquez votre mot de passe.")) return;
            // The password is passed as a secret input, so it is emptied once the request is
            // handed to the activity, and a refused sign-in needs it typed again.
            send(feedback, NativeAppActivity.params(
                "action", "login",
                "identifiant", value(identifier),
                "mot_de_passe", password.getText().toString()
            ), data -> signedIn(), password);
            // Set after send, which resets it for the new request.
            refused = () -> activate.setVisibility(View.VISIBLE);
        });
        // Stays hidden until a refused sign-in runs refused through showFormFeedback.
        activate.setVisibility(View.GONE);
        form.addView(activate, margins(8));
        button(page, "Mot de passe oublié ?", false, () -> host.navigate("forgot"));
        button(page, "Créer un compte", false, () -> host.navigate("register"));
    }

    private void activation(LinearLayout form, String identifier) {
        // A wait of 0 is passed because no reply with a wait precedes this step; the way back
        // redraws the whole login screen.
        codeStep(
            form,
            "Votre compte doit être activé. Saisissez le code reçu pour " + identifier + ", ou demandez-en un nouveau.",
            0,
            NativeAppActivity.params("action", "activate_verify", "identifiant", identifier),
            NativeAppActivity.params("action", "activate_resend", "identifiant", identifier),
            (data, code) -> signedIn(),
            "Retour à la connexion",
            this::login
        );
    }

    /** The sponsor comes from the referral link; 0 means none. */
    void register(int sponsor) {
        LinearLayout page = host.screen("Créer un compte");
        copy(page, "Votre compte permet d’acheter, de suivre vos commandes et de gérer votre portefeuille.");
        LinearLayout form = card(page);
        EditText name = field(form, "Nom complet",
            InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PERSON_NAME | InputType.TYPE_TEXT_FLAG_CAP_WORDS, 120);
        EditText email = field(form, "Adresse e-mail", IDENTIFIER, 190);
        EditText phone = field(form, "Téléphone", InputType.TYPE_CLASS_PHONE, 30);
        EditText password = field(form, "Mot de passe", PASSWORD, 72);
        // Only a positive sponsor counts: with 0 or -3 no sponsor line is drawn and "parrain" is
        // sent empty.
        if (sponsor > 0) copy(form, "Parrain : membre #" + sponsor);
        CheckBox consent = NativeUi.checkbox(app, "J’accepte la politique de confidentialité");
        form.addView(consent, margins(4));
        button(form, "Lire la politique de confidentialité", false, this::privacySheet);
        TextView feedback = feedback(form);
        button(form, "Créer mon compte", true, () -> {
            String address = value(email);
            // The checks run in order and stop at the first failure, which gets the error mark and
            // the focus, so only one field is flagged per tap.
            if (invalid(name, value(name).isEmpty(), "Indiquez votre nom complet.")
                || invalid(email, !Patterns.EMAIL_ADDRESS.matcher(address).matches(), "Indiquez une adresse e-mail valide.")
                || invalid(phone, value(phone).isEmpty(), "Indiquez votre numéro de téléphone.")
                || weak(password)) return;
            // Consent is checked after the fields and reported in the form's feedback line, as it
            // has no text field to mark.
            if (!consent.isChecked()) {
                notice(feedback, "Acceptez la politique de confidentialité pour créer votre compte.", NativeUi.Feedback.WARNING);
                return;
            }
            // The privacy version sent is the one the sheet of this form shows,
            // NativeLegalText.CURRENT. On success the form's card becomes a code step; verify_otp
            // and resend_otp carry no identifier, unlike the activation and recovery steps.
            // Cancelling posts cancel_registration and then redraws registration with the same
            // sponsor.
            send(feedback, NativeAppActivity.params(
                "action", "register",
                "nom_complet", value(name),
                "email", address,
                "telephone", value(phone),
                "mot_de_passe", password.getText().toString(),
                "parrain", sponsor > 0 ? Integer.toString(sponsor) : "",
                "confidentialite", NativeLegalText.CURRENT
            ), data -> codeStep(
                form,
                "Un code de confirmation a été envoyé à " + address + ". Saisissez-le pour activer votre compte.",
                data.optInt("wait"),
                NativeAppActivity.params("action", "verify_otp"),
                NativeAppActivity.params("action", "resend_otp"),
                (reply, code) -> signedIn(),
                "Annuler l’inscription",
                () -> host.post(SESSION, NativeAppActivity.params("action", "cancel_registration"), reply -> register(sponsor))
            ), password);
        });
        button(page, "J’ai déjà un compte", false, () -> host.navigate("login"));
    }

    /**
     * Opens on top of the login screen, as one sheet whose steps follow each other: the
     * identifier, the code, then the new password. Once the password is saved, the sheet closes
     * and the confirmation shows in the login form.
     */
    void forgot() {
        // Read before anything is drawn, because feedback() below moves status to the sheet's own
        // line; at this point status is still the line of the form behind the sheet.
        TextView loginFeedback = status;
        LinearLayout body = NativeSheet.body(app);
        AlertDialog sheet = NativeSheet.create(app, "Mot de passe oublié", NativeSheet.scroll(app, body), false);
        copy(body, "Indiquez l’e-mail ou le téléphone de votre compte : nous vous enverrons un code.");
        EditText identifier = field(body, "E-mail ou téléphone", IDENTIFIER, 190);
        TextView feedback = feedback(body);
        button(body, "Recevoir un code", true, () -> {
            String account = value(identifier);
            if (invalid(identifier, account.isEmpty(), "Indiquez votre e-mail ou votre téléphone.")) return;
            // No secret leaves with this request, so it is posted directly instead of through
            // send.
            focus(feedback);
            // The intro is the same whether or not the account exists, and the code step is drawn
            // with no way back, so the sheet is left by dismissing it.
            host.post(SESSION, NativeAppActivity.params("action", "forgot_request", "identifiant", account), data -> codeStep(
                body,
                "Si un compte correspond à " + account + ", un code vient de lui être envoyé.",
                data.optInt("wait"),
                NativeAppActivity.params("action", "forgot_verify_otp", "identifiant", account),
                NativeAppActivity.params("action", "forgot_resend", "identifiant", account),
                (reply, code) -> newPassword(body, sheet, account, code, loginFeedback),
                null,
                null
            ));
        });
        // Registering the sheet in dialogs lets onScreen accept its feedback lines while it is
        // showing.
        open(sheet);
    }

    private void newPassword(LinearLayout body, AlertDialog sheet, String account, String code, TextView loginFeedback) {
        // Replaces the code step inside the same sheet body.
        body.removeAllViews();
        copy(body, "Code vérifié. Choisissez votre nouveau mot de passe.");
        EditText password = field(body, "Nouveau mot de passe", PASSWORD, 72);
        TextView feedback = feedback(body);
        button(body, "Enregistrer le mot de passe", true, () -> {
            if (weak(password)) return;
            // Both the code and the new password are secret keys in send, so they leave the map
            // once handed over and the password input is emptied.
            send(feedback, NativeAppActivity.params(
                "action", "forgot_reset",
                "identifiant", account,
                "code", code,
                "mot_de_passe", password.getText().toString()
            ), data -> {
                // Dismissing the sheet removes it from dialogs, so its lines no longer count as on
                // screen; status is then pointed back at the login line so the success message
                // lands there.
                sheet.dismiss();
                status = loginFeedback;
                host.success(data.optString("message", "Mot de passe modifié. Vous pouvez vous connecter."));
            }, password);
        });
    }

    /**
     * Replaces the content of parent with a code form. verify is sent with the code added, resend
     * as it is; the resend button stays disabled until the wait of the last reply has passed.
     * back, when given, draws the way out of the step.
     */
    private void codeStep(
        LinearLayout parent,
        String intro,
        int wait,
        Map<String, String> verify,
        Map<String, String> resend,
        Verified verified,
        String backLabel,
        Runnable back
    ) {
        // Whatever form lived in parent is removed, so the step takes the place of the form that
        // led to it.
        parent.removeAllViews();
        copy(parent, intro);
        // The keyboard and the length filter allow at most 6 digits; the format check happens on
        // tap.
        EditText code = field(parent, "Code à 6 chiffres", InputType.TYPE_CLASS_NUMBER, 6);
        TextView feedback = feedback(parent);
        button(parent, "Valider le code", true, () -> {
            String value = value(code);
            // Exactly six ASCII digits after trimming the ends: "123456" passes, while "12 345" or
            // "12345" are marked on the field and nothing is sent.
            if (invalid(code, !value.matches("[0-9]{6}"), "Saisissez les 6 chiffres du code.")) return;
            // A fresh copy for each attempt, because send strips the code from the map it is
            // given; verify itself stays intact for the next try.
            Map<String, String> form = new HashMap<>(verify);
            form.put("code", value);
            send(feedback, form, data -> verified.accept(data, value), code);
        });
        // The deadline is a field shared with the countdown, restarted from 0 for each new step
        // with the wait of the reply that opened it.
        codeDeadline = NativeAuthRules.extendDeadline(0L, wait, System.currentTimeMillis());
        // Built with no action; its listener is set once countdown exists.
        Button again = button(parent, "Renvoyer le code", false, null);
        // Reads codeDeadline on every tick, so a deadline extended by a resend is picked up. With
        // 30 seconds left it shows "Renvoyer le code dans 30 s", reposts itself each second, and
        // at 0 enables the button and stops.
        Runnable countdown = new Runnable() {
            @Override public void run() {
                int left = NativeAuthRules.remainingSeconds(codeDeadline, System.currentTimeMillis());
                again.setEnabled(left == 0);
                again.setText(left == 0 ? "Renvoyer le code" : "Renvoyer le code dans " + left + " s");
                // A view that has left the screen never runs what is posted to it, so the count
                // stops with its step.
                if (left > 0) again.postDelayed(this, 1000);
            }
        };
        // The resend map is sent as it is, with no code, and focus moves status to this step's
        // feedback line.
        again.setOnClickListener(v -> {
            focus(feedback);
            host.post(SESSION, resend, data -> {
                // The new deadline is derived from the current one and the wait of the resend
                // reply.
                codeDeadline = NativeAuthRules.extendDeadline(codeDeadline, data.optInt("wait"), System.currentTimeMillis());
                // The button can only be tapped while enabled, that is after the previous count
                // reached 0 and stopped reposting, so this restart does not stack a second chain
                // of ticks.
                countdown.run();
                host.success("Un nouveau code vous a été envoyé.");
            });
        });
        // The first run draws the label and starts the count for the wait of the opening reply.
        countdown.run();
        // Added last, so the way out sits below the resend button.
        if (back != null) button(parent, backLabel, false, back);
    }

    /** navigate resolves "signedin" to the route that asked for the account. */
    private void signedIn() {
        // When the session still cannot read the member, nothing happens and the current screen
        // stays.
        if (host.canReadMember()) host.navigate("signedin");
    }

    /** The activity clears the account and draws the next screen once the logout is sent. */
    void logout() {
        // The screen stays behind the dialog, so dismissing the dialog leaves a button to open it
        // again.
        LinearLayout page = host.screen("Déconnexion");
        LinearLayout card = card(page);
        label(card, "Quitter votre compte sur cet appareil ?", 17, true);
        copy(card, "Vous pourrez vous reconnecter à tout moment avec votre e-mail ou votre téléphone.");
        button(card, "Se déconnecter", true, this::confirmLogout);
        button(card, "Rester connecté", false, () -> host.navigate("account"));
        // The confirmation opens at once on arrival; the logout is posted only from its positive
        // button.
        confirmLogout();
    }

    private void confirmLogout() {
        // The negative button only closes the dialog; no request is sent.
        open(new AlertDialog.Builder(app)
            .setTitle("Se déconnecter ?")
            .setMessage("Votre compte sera fermé sur cet appareil.")
            .setNegativeButton("Annuler", null)
            .setPositiveButton("Se déconnecter", (dialog, which) -> host.post(
                SESSION,
                NativeAppActivity.params("action", "logout"),
                data -> host.message("Vous êtes déconnecté.")
            ))
            .create());
    }

    /**
     * Drawn for both states. A refresh that finds the state changed since the page was built
     * draws the page again; otherwise it reloads only the account header, so typed input stays.
     */
    void settingsShell() {
        LinearLayout page = host.screen("Paramètres");
        // Captured when the page is built; load compares it with the live state to decide between
        // a redraw and a header reload.
        boolean signedIn = host.canReadMember();
        LinearLayout header = NativeUi.column(app);
        page.addView(header, margins(0));
        if (signedIn) {
            // A placeholder until the settings read fills the header or reports that it is
            // unavailable.
            header.addView(NativeUi.skeletonCard(app, false, 2));
            LinearLayout photo = section(page, "Photo de profil");
            copy(photo, "Choisissez une image JPEG, PNG ou WebP.");
            TextView photoFeedback = feedback(photo);
            button(photo, "Changer ma photo", false, () -> {
                focus(photoFeedback);
                // The upload reply carries the profile, so the header is redrawn from it without a
                // new read.
                host.upload(SESSION, NativeAppActivity.params("action", "photo_profil"), "photo_profil", PHOTO_TYPES, data -> {
                    accountHeaderInto(header, data);
                    host.success("Votre photo de profil a été mise à jour.");
                });
            });
            // A column of its own, so emailForm and its code step can empty and redraw it without
            // touching the rest of the section.
            LinearLayout email = NativeUi.column(app);
            section(page, "Adresse e-mail").addView(email);
            emailForm(email, header);
            LinearLayout secret = section(page, "Mot de passe");
            EditText current = field(secret, "Mot de passe actuel", PASSWORD, 72);
            EditText next = field(secret, "Nouveau mot de passe", PASSWORD, 72);
            TextView passwordFeedback = feedback(secret);
            button(secret, "Modifier le mot de passe", false, () -> {
                if (invalid(current, current.getText().length() == 0, "Indiquez votre mot de passe actuel.")
                    || weak(next)) return;
                // Both password inputs are passed as secrets, so both are emptied once the request
                // is handed over; only the new one goes through the strength check.
                send(passwordFeedback, NativeAppActivity.params(
                    "action", "change_password",
                    "mot_de_passe_actuel", current.getText().toString(),
                    "mot_de_passe", next.getText().toString()
                ), data -> host.success(data.optString("message", "Votre mot de passe a été modifié.")), current, next);
            });
        }
        // Appearance and privacy are drawn for both states.
        theme(section(page, "Apparence"));
        space(page, 12);
        page.addView(NativeUi.menuRow(app, R.drawable.nav_shield, "Confidentialité", "L’utilisation de vos données",
            v -> host.navigate("privacy")), margins(0));
        if (signedIn) button(page, "Se déconnecter", false, () -> host.navigate("logout"));
        Runnable load = () -> {
            // A change of state since the page was built redraws the whole settings route, since
            // the signed-in sections exist only for one state.
            if (host.canReadMember() != signedIn) host.navigate("settings");
            else if (!signedIn) host.accountPrompt(header, "Votre compte");
            else host.get(
                SESSION,
                NativeAppActivity.params("action", "settings"),
                data -> accountHeaderInto(header, data),
                () -> unavailable(header, "Les informations de votre compte sont momentanément indisponibles.", host::refresh)
            );
        };
        // The same runnable serves the first read and later refreshes; the retry button of the
        // unavailable card asks the host to refresh, which comes back here.
        host.setPageRefresh(load);
        load.run();
    }

    private void emailForm(LinearLayout box, LinearLayout header) {
        // Emptied first because the form is redrawn in place on cancel and after a confirmed
        // change.
        box.removeAllViews();
        EditText email = field(box, "Nouvelle adresse e-mail", IDENTIFIER, 190);
        TextView feedback = feedback(box);
        button(box, "Recevoir un code de confirmation", false, () -> {
            String address = value(email);
            if (invalid(email, !Patterns.EMAIL_ADDRESS.matcher(address).matches(), "Indiquez une adresse e-mail valide.")) return;
            // Kept as the resend map too, so asking for a new code repeats change_email for the
            // same address.
            Map<String, String> change = NativeAppActivity.params("action", "change_email", "email", address);
            focus(feedback);
            // The code step replaces only this box; the rest of the settings page stays as typed.
            host.post(SESSION, change, data -> codeStep(
                box,
                "Saisissez le code envoyé à " + address + " pour confirmer cette adresse.",
                data.optInt("wait"),
                NativeAppActivity.params("action", "verify_email_otp"),
                change,
                (reply, code) -> {
                    // A fresh empty form comes back, and the header is redrawn from the verify
                    // reply when it carries a profile.
                    emailForm(box, header);
                    accountHeaderInto(header, reply);
                    host.success(reply.optString("message", "Votre adresse e-mail a été confirmée."));
                },
                "Annuler",
                () -> emailForm(box, header)
            ));
        });
    }

    /**
     * Writes the choice where NativeTheme reads it and recreates the activity to apply it. Any
     * stored value other than light or dark counts as the system choice.
     */
    private void theme(LinearLayout parent) {
        // Read from the same preferences file and key that the tap below writes.
        String stored = app.getSharedPreferences("uplink_options", Context.MODE_PRIVATE).getString("native_theme", "system");
        String[] modes = {"system", "light", "dark"};
        String[] labels = {"Système", "Clair", "Sombre"};
        LinearLayout row = row(parent);
        for (int index = 0; index < modes.length; index++) {
            String mode = modes[index];
            // && binds before ||, so a stored value that is neither light nor dark selects the
            // first pill: with "auto" stored, no mode matches and "Système" is shown selected.
            boolean selected = mode.equals(stored) || index == 0 && !stored.equals("light") && !stored.equals("dark");
            Button pill = NativeUi.pill(app, labels[index], selected, v -> {
                // Tapping the selected pill does nothing, so the activity is not recreated for no
                // change.
                if (selected) return;
                app.getSharedPreferences("uplink_options", Context.MODE_PRIVATE).edit().putString("native_theme", mode).apply();
                // recreate rebuilds the activity, so the whole screen is drawn again under the new
                // theme.
                app.recreate();
            });
            pill.setContentDescription("Thème " + labels[index] + (selected ? ", sélectionné" : ""));
            // Width 0 with weight 1 gives the three pills equal widths.
            LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
            if (index > 0) p.setMarginStart(dp(6));
            row.addView(pill, p);
        }
    }

    void walletShell() {
        // The plain wallet, with the recharge and withdrawal buttons in the balance card.
        walletShell("wallet");
    }

    /** route is wallet, recharge or retrait; the two last draw their form under the balance. */
    void walletShell(String route) {
        // Any route other than recharge or retrait draws the plain wallet: "abc" gives "Mon
        // portefeuille" with both buttons.
        boolean recharge = route.equals("recharge");
        boolean withdrawal = route.equals("retrait");
        LinearLayout page = host.screen(recharge ? "Recharger mon compte" : withdrawal ? "Retirer de mon compte" : "Mon portefeuille");
        LinearLayout hero = NativeUi.heroSurface(app);
        page.addView(hero, margins(0));
        TextView caption = NativeUi.text(app, "Solde disponible", 13, false);
        caption.setTextColor(app.getColor(R.color.on_brand));
        hero.addView(caption);
        // A masked amount until the settings read fills it; a failed read replaces it with "Solde
        // indisponible".
        TextView balance = NativeUi.text(app, "•••• FCFA", 28, true);
        balance.setTextColor(app.getColor(R.color.on_brand));
        hero.addView(balance);
        // Created here rather than in rechargeForm so that load can refill it on each read.
        RadioGroup modes = recharge ? new RadioGroup(app) : null;
        if (recharge) rechargeForm(page, balance, modes);
        else if (withdrawal) withdrawalForm(page, balance);
        else {
            space(hero, 14);
            LinearLayout actions = row(hero);
            LinearLayout.LayoutParams left = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
            left.setMarginEnd(dp(5));
            actions.addView(NativeUi.heroButton(app, "Recharger", true, v -> host.navigate("recharge")), left);
            LinearLayout.LayoutParams right = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
            right.setMarginStart(dp(5));
            actions.addView(NativeUi.heroButton(app, "Retirer", false, v -> host.navigate("retrait")), right);
        }
        // One settings read feeds both the balance and, on the recharge route, the list of payment
        // modes.
        Runnable load = () -> host.get(SESSION, NativeAppActivity.params("action", "settings"), data -> {
            balance(balance, data);
            if (recharge) modes(modes, data.optJSONArray("modes"));
        }, () -> balance.setText("Solde indisponible"));
        host.setPageRefresh(load);
        load.run();
    }

    /** Without a proof the recharge is a plain post; with one, the activity's picker sends it. */
    private void rechargeForm(LinearLayout page, TextView balance, RadioGroup modes) {
        LinearLayout form = section(page, "Nouvelle recharge");
        EditText amount = field(form, "Montant (FCFA)", AMOUNT, 16);
        label(form, "Moyen de paiement", 13, true);
        // The group is added before its modes exist and first holds a loading line; modes()
        // empties it on the first reply.
        form.addView(modes, margins(4));
        copy(modes, "Chargement des moyens de paiement…");
        EditText reference = field(form, "Référence du paiement", InputType.TYPE_CLASS_TEXT, 120);
        CheckBox proof = NativeUi.checkbox(app, "Joindre une preuve de paiement (image ou PDF)");
        form.addView(proof, margins(4));
        TextView feedback = feedback(form);
        button(form, "Envoyer la recharge", true, () -> {
            // The amount is checked first, then the mode, then the reference, so only the first
            // missing piece is reported.
            String value = amount(amount);
            // With nothing checked the group returns -1, which findViewById resolves to null.
            View mode = modes.findViewById(modes.getCheckedRadioButtonId());
            if (value == null) return;
            if (mode == null) {
                notice(feedback, "Choisissez un moyen de paiement.", NativeUi.Feedback.WARNING);
                return;
            }
            if (invalid(reference, value(reference).isEmpty(), "Indiquez la référence de votre paiement.")) return;
            Map<String, String> values = NativeAppActivity.params(
                "action", "recharge",
                "montant", value,
                "mode_id", String.valueOf(mode.getTag()),
                "reference", value(reference)
            );
            // Shared by both ways of sending, so a plain post and an upload with a proof end the
            // same way.
            NativeReply done = data -> {
                balance(balance, data);
                amount.setText("");
                reference.setText("");
                proof.setChecked(false);
                host.success(data.optString("message", "Votre recharge a été enregistrée."));
            };
            focus(feedback);
            // With the box ticked the activity's picker asks for a file and sends it under
            // "preuve" with the same values.
            if (proof.isChecked()) host.upload(SESSION, values, "preuve", PROOF_TYPES, done);
            else host.post(SESSION, values, done);
        });
    }

    /** Redrawn on every read; the mode chosen before stays chosen when it is still offered. */
    private void modes(RadioGroup group, JSONArray modes) {
        // The tag of the checked mode is remembered before the buttons are removed.
        View checked = group.findViewById(group.getCheckedRadioButtonId());
        Object previous = checked == null ? null : checked.getTag();
        group.removeAllViews();
        // With no mode offered the group holds only a message, so a submit is answered by the
        // warning to choose a mode.
        if (modes == null || modes.length() == 0) {
            copy(group, "Aucun moyen de paiement n’est disponible pour le moment.");
            return;
        }
        for (int index = 0; index < modes.length(); index++) {
            JSONObject mode = modes.optJSONObject(index);
            // Entries that are not objects are skipped.
            if (mode == null) continue;
            // The label is the name, then the account and instructions each on their own line when
            // not empty.
            StringBuilder text = new StringBuilder(NativeOrderScreens.text(mode, "name"));
            for (String key : new String[] {"account", "instructions"}) {
                String detail = NativeOrderScreens.text(mode, key);
                if (!detail.isEmpty()) text.append('\n').append(detail);
            }
            RadioButton button = new RadioButton(app);
            // A generated id is needed for group.check and getCheckedRadioButtonId to work.
            button.setId(View.generateViewId());
            // An entry without an id gets the tag 0.
            button.setTag(mode.optInt("id"));
            button.setText(text);
            button.setTextSize(14);
            button.setTypeface(NativeUi.font(app, false));
            button.setTextColor(app.getColor(R.color.text));
            button.setButtonTintList(ColorStateList.valueOf(app.getColor(R.color.accent)));
            button.setMinHeight(dp(48));
            // Not restored from the saved instance state; the previous choice is restored from its
            // tag below instead.
            button.setSaveEnabled(false);
            group.addView(button);
            // Integer equality on the tags: when mode 4 was chosen and is still offered, its new
            // button is checked again.
            if (button.getTag().equals(previous)) group.check(button.getId());
        }
    }

    private void withdrawalForm(LinearLayout page, TextView balance) {
        LinearLayout form = section(page, "Nouveau retrait");
        EditText amount = field(form, "Montant (FCFA)", AMOUNT, 16);
        EditText phone = field(form, "Téléphone de réception", InputType.TYPE_CLASS_PHONE, 30);
        // Prefilled with the phone of the session profile and editable before sending.
        phone.setText(NativeOrderScreens.text(host.session().optJSONObject("profile"), "telephone"));
        TextView feedback = feedback(form);
        button(form, "Demander le retrait", true, () -> {
            String value = amount(amount);
            // A null amount has already marked its field, so the phone is checked only when the
            // amount is valid.
            if (value == null
                || invalid(phone, value(phone).isEmpty(), "Indiquez le téléphone qui recevra le retrait.")) return;
            focus(feedback);
            host.post(SESSION, NativeAppActivity.params("action", "retrait", "montant", value, "telephone", value(phone)), data -> {
                balance(balance, data);
                amount.setText("");
                host.success(data.optString("message", "Votre demande de retrait a été enregistrée."));
            });
        });
    }

    private static void balance(TextView view, JSONObject data) {
        JSONObject profile = data.optJSONObject("profile");
        // A reply without a profile or without "solde" leaves the shown balance as it was.
        if (profile != null && profile.has("solde")) view.setText(NativeOrderScreens.money(profile, "solde"));
    }

    /**
     * A comma counts as the decimal point. Returns null, with the field marked, unless the amount
     * is positive with at most 12 digits and 2 decimals.
     */
    private static String amount(EditText input) {
        // Only the ends are trimmed, so "5000,50" becomes "5000.50" and passes, while "5 000"
        // fails the pattern.
        String value = value(input).replace(',', '.');
        // BigDecimal is built only after the pattern matched, so it always parses. "0" and "0.00"
        // fail on the sign, "1.234" has three decimals and fails, and thirteen digits fail the
        // length.
        boolean valid = value.matches("[0-9]{1,12}(\\.[0-9]{1,2})?") && new BigDecimal(value).signum() > 0;
        return invalid(input, !valid, "Indiquez un montant valide, par exemple 5000.") ? null : value;
    }

    /** A missing or empty version means the current one. */
    void privacy(String version) {
        LinearLayout page = host.screen("Confidentialité");
        // "" and null both show NativeLegalText.CURRENT, the version that registration sends.
        legal(page, version == null || version.isEmpty() ? NativeLegalText.CURRENT : version);
    }

    private void privacySheet() {
        LinearLayout body = NativeSheet.body(app);
        // The sheet always shows the current version, the one sent with a registration.
        legal(body, NativeLegalText.CURRENT);
        open(NativeSheet.create(app, "Politique de confidentialité", NativeSheet.scroll(app, body), false));
    }

    private void legal(LinearLayout parent, String version) {
        // A null document means the requested version cannot be loaded here, and a placeholder
        // card is drawn instead.
        JSONObject document = NativeLegalText.load(app, version);
        LinearLayout card = card(parent);
        if (document == null) {
            label(card, "Document indisponible", 17, true);
            copy(card, "Ce document n’est pas disponible dans cette version de l’application.");
            return;
        }
        label(card, document.optString("title"), 18, true);
        copy(card, "Version " + version);
        // The text can be selected and copied.
        label(card, document.optString("text"), 14, false).setTextIsSelectable(true);
    }

    /**
     * Draws into a container tagged "member-home" below the screen title, so the second call,
     * with the reply, replaces the placeholders of the first, with null.
     */
    void homeInto(LinearLayout screen, JSONObject data) {
        // The tagged container is found anywhere under screen, so repeated calls reuse it and keep
        // the title above it.
        LinearLayout box = screen.findViewWithTag("member-home");
        if (box == null) {
            box = NativeUi.column(app);
            box.setTag("member-home");
            screen.addView(box, margins(0));
        }
        box.removeAllViews();
        if (data == null) {
            // Three placeholders stand in for the three cards drawn with the reply: identity,
            // wallet and network.
            for (int index = 0; index < 3; index++) box.addView(NativeUi.skeletonCard(app, false, 2), margins(12));
            return;
        }
        JSONObject profile = data.optJSONObject("profile");
        // The detail line is the member number taken from account_id.
        identity(card(box), profile, "Membre #" + data.optInt("account_id"));
        LinearLayout wallet = card(box);
        figure(wallet, NativeOrderScreens.money(profile, "solde"), "Solde disponible");
        space(wallet, 12);
        figure(wallet, NativeOrderScreens.money(data, "gains_total"), "Mes gains");
        JSONObject network = data.optJSONObject("network");
        LinearLayout team = card(box);
        label(team, "Mon réseau", 17, true);
        LinearLayout counts = row(team);
        // Each figure sits in its own weighted column, so the two counts share the width equally.
        figure(column(counts), count(network, "direct_count"), "Parrainages directs");
        figure(column(counts), count(network, "total"), "Membres dans l’équipe");
    }

    /** Keeps the header as it is when the reply carries no profile. */
    void accountHeaderInto(LinearLayout header, JSONObject data) {
        JSONObject profile = data.optJSONObject("profile");
        if (profile == null) return;
        // Cleared only once a profile is known, so a placeholder or the previous header stays on
        // other replies.
        header.removeAllViews();
        LinearLayout card = NativeUi.card(app);
        header.addView(card, margins(0));
        String email = NativeOrderScreens.text(profile, "email");
        // Without an e-mail the detail falls back to the member number from the profile's id.
        identity(card, profile, email.isEmpty() ? "Membre #" + profile.optInt("id") : email);
    }

    /** Photo in a ring of the grade colour, then name, detail and grade. */
    private void identity(LinearLayout parent, JSONObject profile, String detail) {
        LinearLayout row = row(parent);
        // Level 0 is used when there is no profile at all.
        int level = profile == null ? 0 : profile.optInt("niveau_actuel");
        ImageView photo = new ImageView(app);
        photo.setScaleType(ImageView.ScaleType.CENTER_CROP);
        photo.setContentDescription("Photo de profil");
        GradientDrawable ring = NativeUi.filled(app, R.color.input, 30);
        // The ring colour follows the grade level; a stroke of 3 dp around the filled shape.
        ring.setStroke(dp(3), NativeUi.gradeColor(app, level));
        photo.setBackground(ring);
        // Clipping to the background's outline keeps a loaded photo inside the rounded shape.
        photo.setClipToOutline(true);
        String path = NativeOrderScreens.text(profile, "photo_profil");
        // Only a path accepted by SitePolicy.imagePath is loaded; anything else, including an
        // empty path, shows the tinted account icon with padding.
        if (SitePolicy.imagePath(path)) host.image(photo, path);
        else {
            photo.setImageResource(R.drawable.nav_account);
            photo.setImageTintList(ColorStateList.valueOf(app.getColor(R.color.muted)));
            photo.setPadding(dp(14), dp(14), dp(14), dp(14));
        }
        row.addView(photo, new LinearLayout.LayoutParams(dp(60), dp(60)));
        LinearLayout copy = NativeUi.column(app);
        copy.setPadding(dp(12), 0, 0, 0);
        row.addView(copy, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        String name = NativeOrderScreens.text(profile, "nom_complet").trim();
        copy.addView(NativeUi.text(app, name.isEmpty() ? "Mon profil" : name, 18, true));
        space(copy, 4);
        copy.addView(NativeUi.secondary(app, detail, 13));
        // The grade line needs the key itself, so a profile without niveau_actuel shows no grade
        // even though level is 0.
        if (profile != null && profile.has("niveau_actuel")) {
            space(copy, 4);
            TextView grade = NativeUi.text(app, "Grade · " + NativeUi.gradeName(level), 12, true);
            grade.setTextColor(app.getColor(R.color.accent));
            copy.addView(grade);
        }
    }

    /**
     * Shows the counts at once. When the lists were left out of the summary (preview_loaded
     * false), they are read from home; a failed read waits for retryNetworkRead or the retry
     * button.
     */
    void network(JSONObject network) {
        LinearLayout body = NativeSheet.body(app);
        AlertDialog sheet = NativeSheet.create(app, "Mon réseau", NativeSheet.scroll(app, body), false);
        networkInto(body, network);
        open(sheet);
        // Only a real boolean false triggers the read; a missing key, true or the string "false"
        // leave the counts and lists as given.
        if (Boolean.FALSE.equals(network.opt("preview_loaded"))) readNetwork(body, sheet);
    }

    void retryNetworkRead() {
        // Cleared before running, so a second call does nothing unless the read fails again and
        // stores a new retry.
        Runnable retry = networkRetry;
        networkRetry = null;
        if (retry != null) retry.run();
    }

    private void readNetwork(LinearLayout body, AlertDialog sheet) {
        // No request is made once the sheet has been closed.
        if (!sheet.isShowing()) return;
        host.get(SESSION, NativeAppActivity.params("action", "home"), data -> {
            // A reply that arrives after the sheet closed is dropped.
            if (!sheet.isShowing()) return;
            JSONObject network = data.optJSONObject("network");
            // A reply without a network draws an empty object: both counts show "—" and both lists
            // show their loading placeholders.
            networkInto(body, network == null ? new JSONObject() : network);
        }, () -> {
            if (!sheet.isShowing()) return;
            // Kept so the activity can retry through retryNetworkRead; the button of the card
            // below goes the same way.
            networkRetry = () -> readNetwork(body, sheet);
            unavailable(body, "La liste de votre réseau n’a pas pu être chargée.", this::retryNetworkRead);
        });
    }

    private void networkInto(LinearLayout body, JSONObject network) {
        // The whole body is redrawn, so a later reply replaces the placeholders and any error
        // card.
        body.removeAllViews();
        LinearLayout counts = row(body);
        figure(column(counts), count(network, "direct_count"), "Parrainages directs");
        figure(column(counts), count(network, "total"), "Membres dans l’équipe");
        members(body, "Mes filleuls directs", network.optJSONArray("direct"));
        members(body, "Membres indirects", network.optJSONArray("indirect"));
    }

    /** A missing list is still loading and shows a placeholder. */
    private void members(LinearLayout body, String title, JSONArray list) {
        space(body, 18);
        label(body, title, 16, true);
        if (list == null) {
            body.addView(NativeUi.skeletonCard(app, false, 2), margins(6));
            return;
        }
        // An empty list shows the message, and the loop below then adds nothing.
        if (list.length() == 0) copy(body, "Aucun membre pour le moment.");
        for (int index = 0; index < list.length(); index++) {
            JSONObject member = list.optJSONObject(index);
            if (member == null) continue;
            body.addView(NativeUi.divider(app));
            label(body, NativeOrderScreens.text(member, "nom_complet"), 15, true);
            String date = NativeOrderScreens.text(member, "date");
            if (!date.isEmpty()) copy(body, "Inscription : " + date);
        }
    }

    private static String count(JSONObject object, String key) {
        Object value = object == null ? null : object.opt(key);
        // Only Integer or Long values count: a missing object or key, 3.0 or "3" all show "—".
        return value instanceof Integer || value instanceof Long ? String.valueOf(((Number) value).longValue()) : "—";
    }

    boolean hasOpenDialog() {
        for (AlertDialog dialog : dialogs) if (dialog.isShowing()) return true;
        return false;
    }

    void closeDialog() {
        // Iterates a copy, since each dismiss can remove the dialog from the list through the
        // listener set in open.
        for (AlertDialog dialog : new ArrayList<>(dialogs)) dialog.dismiss();
        dialogs.clear();
        // The network sheet is gone with the others, so a stored retry of its read is dropped.
        networkRetry = null;
    }

    void forEachDialog(Consumer<AlertDialog> action) {
        // A copy, so the action may dismiss dialogs while the loop runs.
        for (AlertDialog dialog : new ArrayList<>(dialogs)) action.accept(dialog);
    }

    /**
     * Takes the text when the form drawn or sent last is still on screen, in the activity's
     * window or in one of this helper's open dialogs; otherwise declines, and the activity shows
     * it itself.
     */
    boolean showFormFeedback(String text, NativeUi.Feedback kind) {
        if (status == null || !onScreen(status)) return false;
        // Only errors run the refused action; a warning or success on the sign-in form leaves the
        // activation button hidden.
        if (kind == NativeUi.Feedback.ERROR && refused != null) refused.run();
        notice(status, text, kind);
        return true;
    }

    private boolean onScreen(View view) {
        // A view taken out of its screen has a detached ancestor as its root, which matches
        // neither the activity's window nor any showing dialog.
        View root = view.getRootView();
        if (root == app.getWindow().getDecorView()) return true;
        for (AlertDialog dialog : dialogs) {
            if (dialog.isShowing() && dialog.getWindow() != null && dialog.getWindow().getDecorView() == root) return true;
        }
        return false;
    }

    private void notice(TextView view, String text, NativeUi.Feedback kind) {
        // Text is red for errors, green for successes and plain otherwise; the background also
        // tells warnings apart, with brand_soft for any other kind.
        int color = kind == NativeUi.Feedback.ERROR ? R.color.danger : kind == NativeUi.Feedback.SUCCESS ? R.color.success : R.color.text;
        int background = kind == NativeUi.Feedback.ERROR ? R.color.danger_soft : kind == NativeUi.Feedback.WARNING
            ? R.color.warning_soft : kind == NativeUi.Feedback.SUCCESS ? R.color.success_soft : R.color.brand_soft;
        view.setText(text);
        view.setTextColor(app.getColor(color));
        view.setBackground(NativeUi.rounded(app, background, 12));
        view.setVisibility(View.VISIBLE);
    }

    /** The dialog leaves the list when it is dismissed, whoever dismisses it. */
    private void open(AlertDialog dialog) {
        dialogs.add(dialog);
        // The listener removes the dialog whoever closes it, so the list holds only dialogs that
        // have not been dismissed.
        dialog.setOnDismissListener(value -> dialogs.remove(dialog));
        dialog.show();
    }

    /** Makes view the feedback line of the request being sent, hidden until a reply speaks. */
    private void focus(TextView view) {
        status = view;
        // Cleared so a refusal of this request cannot run the action of an earlier form; login
        // sets it again right after sending.
        refused = null;
        view.setVisibility(View.GONE);
    }

    /**
     * Sends through NativeAuthRules.submit: once the form is handed to the activity, its secret
     * fields leave the map and the secret inputs are emptied.
     */
    private void send(TextView feedback, Map<String, String> form, NativeReply reply, EditText... secrets) {
        focus(feedback);
        // The keys named last are the ones treated as secret: passwords and codes.
        NativeAuthRules.submit(
            form,
            () -> {
                // Empties every input passed as a secret; forms that pass none lose no typed text.
                for (EditText input : secrets) input.setText("");
            },
            values -> host.post(SESSION, values, reply),
            "mot_de_passe", "mot_de_passe_actuel", "code"
        );
    }

    private void unavailable(LinearLayout box, String message, Runnable retry) {
        // The box's content is replaced by one card with the message and a retry button.
        box.removeAllViews();
        LinearLayout card = NativeUi.card(app);
        box.addView(card, margins(0));
        copy(card, message);
        button(card, "Réessayer", false, retry);
    }

    private static String value(EditText input) {
        return input.getText().toString().trim();
    }

    /**
     * Returns its condition, so checks chain with || and stop at the first failure, which gets the
     * error mark and the focus.
     */
    private static boolean invalid(EditText input, boolean wrong, String message) {
        if (wrong) {
            input.setError(message);
            input.requestFocus();
        }
        return wrong;
    }

    /** New passwords: 8 characters or more, 72 UTF-8 bytes at most. */
    private static boolean weak(EditText input) {
        String value = input.getText().toString();
        // Counts code points, not chars, so an emoji counts as one character. The input filter
        // caps 72 chars, but 40 "é" are 80 UTF-8 bytes, so the byte check still catches a password
        // the field accepted.
        return invalid(input, value.codePointCount(0, value.length()) < 8, "Choisissez un mot de passe d’au moins 8 caractères.")
            || invalid(input, NativeAuthRules.passwordBytes(value) > 72, "Ce mot de passe est trop long.");
    }

    /** The feedback line of a form, hidden until showFormFeedback or notice fills it. */
    private TextView feedback(LinearLayout parent) {
        TextView view = NativeUi.text(app, "", 14, false);
        view.setPadding(dp(12), dp(10), dp(12), dp(10));
        // A polite live region, so screen readers announce the message when it appears.
        view.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        view.setVisibility(View.GONE);
        parent.addView(view, margins(4));
        // The line drawn last becomes status at once, so a reply can reach a form before it sends;
        // forgot reads status before it draws its own.
        status = view;
        return view;
    }

    private EditText field(LinearLayout parent, String label, int type, int maxLength) {
        label(parent, label, 13, true);
        EditText input = new EditText(app);
        // The label text doubles as hint and content description.
        input.setHint(label);
        input.setContentDescription(label);
        input.setTextColor(app.getColor(R.color.text));
        input.setHintTextColor(app.getColor(R.color.muted));
        input.setTextSize(15);
        // After the input type, which gives password fields a monospace face.
        input.setInputType(type);
        input.setTypeface(NativeUi.font(app, false));
        input.setBackground(NativeUi.inputBackground(app));
        input.setPadding(dp(12), dp(10), dp(12), dp(10));
        input.setMinHeight(dp(50));
        // Nothing typed is saved with the instance state, passwords and codes included.
        input.setSaveEnabled(false);
        input.setFreezesText(false);
        // The only filter on the field; a typed or pasted text longer than maxLength is cut to it.
        input.setFilters(new InputFilter[] {new InputFilter.LengthFilter(maxLength)});
        LinearLayout.LayoutParams p = margins(6);
        p.bottomMargin = dp(10);
        parent.addView(input, p);
        return input;
    }

    private void figure(LinearLayout parent, String value, String caption) {
        TextView number = NativeUi.text(app, value, 22, true);
        number.setTextColor(app.getColor(R.color.accent));
        parent.addView(number);
        parent.addView(NativeUi.secondary(app, caption, 12));
    }

    private LinearLayout column(LinearLayout row) {
        LinearLayout column = NativeUi.column(app);
        column.setPadding(0, dp(8), dp(8), dp(8));
        // Width 0 with weight 1 makes the columns of a row share its width equally.
        row.addView(column, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        return column;
    }

    private LinearLayout section(LinearLayout page, String title) {
        LinearLayout card = card(page);
        card.addView(NativeUi.title(app, title, 17));
        space(card, 8);
        return card;
    }

    private LinearLayout card(LinearLayout parent) {
        LinearLayout card = NativeUi.card(app);
        parent.addView(card, margins(12));
        return card;
    }

    private LinearLayout row(LinearLayout parent) {
        LinearLayout row = new LinearLayout(app);
        row.setGravity(Gravity.CENTER_VERTICAL);
        // Without baseline alignment, children of different heights, such as the photo and the
        // text column, are only centred vertically.
        row.setBaselineAligned(false);
        parent.addView(row, margins(0));
        return row;
    }

    private TextView label(LinearLayout parent, String text, int sp, boolean bold) {
        TextView view = NativeUi.text(app, text, sp, bold);
        view.setPadding(0, dp(4), 0, dp(4));
        parent.addView(view);
        return view;
    }

    private void copy(LinearLayout parent, String message) {
        TextView text = NativeUi.secondary(app, message, 13);
        text.setPadding(0, dp(3), 0, dp(6));
        parent.addView(text, margins(0));
    }

    /** A null action leaves the listener to be set by the caller. */
    private Button button(LinearLayout parent, String text, boolean primary, Runnable action) {
        // A null action leaves the button without a listener, as the code step's resend button
        // needs.
        Button button = NativeUi.button(app, text, primary, action == null ? null : v -> action.run());
        parent.addView(button, margins(8));
        return button;
    }

    private LinearLayout.LayoutParams margins(int top) {
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        );
        // Full width, content height, with only the top margin set in dp.
        p.topMargin = dp(top);
        return p;
    }

    private void space(LinearLayout parent, int value) {
        NativeUi.addSpace(parent, value);
    }

    private int dp(int value) {
        return NativeUi.dp(app, value);
    }
}
