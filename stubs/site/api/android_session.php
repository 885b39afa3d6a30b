<?php
/*
 * Stands in for the site's backend: api/android_session.php, the session, the member accounts
 * (login, activation, registration, password recovery, settings), the wallet and the remembered
 * device sessions.
 */

require_once __DIR__ . '/../lib/app.php';

boot();
$method = $_SERVER['REQUEST_METHOD'] === 'POST' ? 'POST' : 'GET';
$action = field('action');
$actions = [
    'GET' => ['bootstrap', 'home', 'settings'],
    'POST' => ['logout', 'login', 'activate_resend', 'activate_verify', 'register', 'resend_otp', 'verify_otp',
        'cancel_registration', 'forgot_request', 'forgot_resend', 'forgot_verify_otp', 'forgot_reset', 'photo_profil',
        'change_password', 'change_email', 'verify_email_otp', 'recharge', 'retrait',
        'device_remember', 'device_resume', 'device_commit', 'device_revoke'],
][$method];
if (!in_array($action, $actions, true)) fail(400, 'unknown_action', 'Action inconnue.');
('do_' . $action)();

function do_bootstrap(): never
{
    global $sid;
    if ($sid === null) session_new();
    reply(session_reply());
}

/** Overview: profile, gains and referral network; network_preview=0 leaves the member lists out. */
function do_home(): never
{
    global $db, $me;
    member();
    $direct = array_keys(array_filter($db['accounts'], fn($a) => $a['parrain'] === $me));
    $indirect = [];
    for ($level = $direct; $level; $level = $next) {
        $next = array_keys(array_filter($db['accounts'], fn($a) => in_array($a['parrain'], $level, true)));
        array_push($indirect, ...$next);
    }
    $network = ['direct_count' => count($direct), 'total' => count($direct) + count($indirect)];
    if (field('network_preview') === '0') {
        $network['preview_loaded'] = false;
    } else {
        $list = fn($ids) => array_map(fn($id) => ['nom_complet' => $db['accounts'][$id]['nom'],
            'date' => shown_date($db['accounts'][$id]['created'], false)], $ids);
        $network += ['direct' => $list($direct), 'indirect' => $list($indirect), 'preview_loaded' => true];
    }
    reply([
        'account_id' => $me,
        'profile' => profile($me),
        'gains_total' => money(array_sum(array_column(commissions($me), 'amount'))),
        'network' => $network,
        'lien_parrainage' => base_url() . 'inscription?parrain=' . $me,
    ]);
}

function do_settings(): never
{
    global $me;
    member();
    reply(['account_id' => $me, 'profile' => profile($me), 'modes' => modes_out()]);
}

/** Ends the session and forgets the device token it names. */
function do_logout(): never
{
    global $db, $sid;
    revoke_device(field('device_token'));
    unset($db['sessions'][$sid]);
    setcookie(SESSION_COOKIE, '', ['expires' => 1, 'path' => '/']);
    reply();
}

function do_login(): never
{
    global $db;
    $id = find_account(field('identifiant'));
    if ($id === 0 || !password_verify(secret('mot_de_passe'), $db['accounts'][$id]['hash'])) {
        fail(401, 'invalid_credentials', 'Identifiant ou mot de passe incorrect.');
    }
    $account = &$db['accounts'][$id];
    if (!$account['active']) {
        if (code_wait($account['activation']) === 0) {
            $account['activation'] = send_code(recipient($id, field('identifiant')), 'Code d’activation');
        }
        fail(403, 'activation_required', 'Votre compte doit être activé. Saisissez le code reçu.', ['wait' => code_wait($account['activation'])]);
    }
    sign_in($id);
    reply(session_reply());
}

/** The not yet activated account of the identifier, or 0. */
function inactive_account(): int
{
    global $db;
    $id = find_account(field('identifiant'));
    return $id > 0 && !$db['accounts'][$id]['active'] ? $id : 0;
}

function do_activate_resend(): never
{
    global $db;
    $id = inactive_account();
    if ($id === 0) reply(['wait' => CODE_WAIT]);
    $account = &$db['accounts'][$id];
    if (code_wait($account['activation']) > 0) too_early($account['activation']);
    $account['activation'] = send_code(recipient($id, field('identifiant')), 'Code d’activation');
    reply(['wait' => CODE_WAIT]);
}

function do_activate_verify(): never
{
    global $db;
    $id = inactive_account();
    if ($id === 0 || !code_ok($db['accounts'][$id]['activation'])) invalid_code();
    $db['accounts'][$id]['active'] = true;
    $db['accounts'][$id]['activation'] = null;
    sign_in($id);
    reply(session_reply());
}

/** Keeps the registration with the session and sends its code to the e-mail address. */
function do_register(): never
{
    global $db, $sid;
    $name = field('nom_complet');
    $email = field('email');
    $phone = field('telephone');
    $sponsor = field('parrain');
    if ($name === '' || strlen($name) > 120) invalid_field('Indiquez votre nom complet.');
    if (!email_ok($email)) invalid_field('Indiquez une adresse e-mail valide.');
    if (!preg_match('/^\+?[0-9 .-]{6,30}$/', $phone) || strlen(digits($phone)) < 6) invalid_field('Indiquez un numéro de téléphone valide.');
    if (!password_ok(secret('mot_de_passe'))) invalid_field('Le mot de passe doit compter au moins 8 caractères.');
    if ($sponsor !== '' && !isset($db['accounts'][id_field('parrain')])) invalid_field('Le parrain indiqué est introuvable.');
    if (field('confidentialite') === '') invalid_field('Acceptez la politique de confidentialité.');
    if (find_account($email) || find_account($phone)) {
        fail(409, 'already_registered', 'Un compte existe déjà avec cet e-mail ou ce téléphone.');
    }
    $db['sessions'][$sid]['registration'] = [
        'nom' => $name, 'email' => $email, 'telephone' => $phone, 'hash' => password_hash(secret('mot_de_passe'), PASSWORD_DEFAULT),
        'parrain' => id_field('parrain'), 'confidentialite' => field('confidentialite'),
    ] + send_code($email, 'Code de confirmation d’inscription');
    reply(['wait' => CODE_WAIT]);
}

function &registration(): array
{
    global $db, $sid;
    if (!isset($db['sessions'][$sid]['registration'])) {
        fail(400, 'no_registration', 'Aucune inscription en cours. Recommencez votre inscription.');
    }
    return $db['sessions'][$sid]['registration'];
}

function do_resend_otp(): never
{
    $pending = &registration();
    if (code_wait($pending) > 0) too_early($pending);
    $pending = send_code($pending['email'], 'Code de confirmation d’inscription') + $pending;
    reply(['wait' => CODE_WAIT]);
}

/** Creates the account of the pending registration and signs it in. */
function do_verify_otp(): never
{
    global $db, $sid;
    $pending = registration();
    if (!code_ok($pending)) invalid_code();
    if (find_account($pending['email']) || find_account($pending['telephone'])) {
        fail(409, 'already_registered', 'Un compte existe déjà avec cet e-mail ou ce téléphone.');
    }
    $id = $db['next_account']++;
    $db['accounts'][$id] = [
        'nom' => $pending['nom'], 'email' => $pending['email'], 'telephone' => $pending['telephone'], 'hash' => $pending['hash'],
        'niveau' => 0, 'solde' => 0, 'parrain' => $pending['parrain'], 'active' => true, 'created' => now(), 'photo' => '',
        'shop' => null, 'activation' => null, 'reset' => null, 'email_change' => null, 'confidentialite' => $pending['confidentialite'],
    ];
    unset($db['sessions'][$sid]['registration']);
    sign_in($id);
    reply(session_reply());
}

function do_cancel_registration(): never
{
    global $db, $sid;
    unset($db['sessions'][$sid]['registration']);
    reply();
}

/** Sends a recovery code; an unknown identifier gets the same reply. */
function do_forgot_request(): never
{
    global $db;
    $id = find_account(field('identifiant'));
    if ($id === 0) reply(['wait' => CODE_WAIT]);
    $account = &$db['accounts'][$id];
    if (code_wait($account['reset']) === 0) $account['reset'] = send_code(recipient($id, field('identifiant')), 'Code de réinitialisation');
    reply(['wait' => code_wait($account['reset'])]);
}

function do_forgot_resend(): never
{
    global $db;
    $id = find_account(field('identifiant'));
    if ($id === 0) reply(['wait' => CODE_WAIT]);
    $account = &$db['accounts'][$id];
    if (code_wait($account['reset']) > 0) too_early($account['reset']);
    $account['reset'] = send_code(recipient($id, field('identifiant')), 'Code de réinitialisation');
    reply(['wait' => CODE_WAIT]);
}

/** The account whose recovery code is the one sent, or a 400 refusal. */
function reset_account(): int
{
    global $db;
    $id = find_account(field('identifiant'));
    if ($id === 0 || !code_ok($db['accounts'][$id]['reset'])) invalid_code();
    return $id;
}

function do_forgot_verify_otp(): never
{
    reset_account();
    reply();
}

function do_forgot_reset(): never
{
    global $db;
    $id = reset_account();
    if (!password_ok(secret('mot_de_passe'))) invalid_field('Le mot de passe doit compter au moins 8 caractères.');
    $db['accounts'][$id]['hash'] = password_hash(secret('mot_de_passe'), PASSWORD_DEFAULT);
    $db['accounts'][$id]['reset'] = null;
    reply(['message' => 'Mot de passe modifié. Vous pouvez vous connecter.']);
}

/** Stores an uploaded file of the allowed types in the state folder; returns its name or null. */
function store_upload(string $field, string $folder, array $types): ?string
{
    global $me;
    $file = $_FILES[$field] ?? null;
    if (!is_array($file) || $file['error'] !== UPLOAD_ERR_OK || $file['size'] < 1 || $file['size'] > 2097152) return null;
    $image = getimagesize($file['tmp_name']);
    $kinds = [IMAGETYPE_JPEG => 'jpg', IMAGETYPE_PNG => 'png', IMAGETYPE_WEBP => 'webp'];
    $type = file_get_contents($file['tmp_name'], false, null, 0, 5) === '%PDF-' ? 'pdf' : ($image ? $kinds[$image[2]] ?? null : null);
    if (!in_array($type, $types, true)) return null;
    $name = $me . '-' . bin2hex(random_bytes(6)) . '.' . $type;
    if (!is_dir(state_dir() . "/$folder")) mkdir(state_dir() . "/$folder");
    move_uploaded_file($file['tmp_name'], state_dir() . "/$folder/$name");
    return $name;
}

/** A new photo gets a new path, since the app caches images by path. */
function do_photo_profil(): never
{
    global $me;
    $account = &member();
    $name = store_upload('photo_profil', 'profils', ['jpg', 'png', 'webp']);
    if ($name === null) invalid_field('Choisissez une image JPEG, PNG ou WebP de 2 Mo au plus.');
    if ($account['photo'] !== '') @unlink(image_file($account['photo']));
    $account['photo'] = "images/profils/$name";
    reply(['account_id' => $me, 'profile' => profile($me)]);
}

function do_change_password(): never
{
    global $db, $me;
    $account = &member();
    if (!password_verify(secret('mot_de_passe_actuel'), $account['hash'])) {
        fail(400, 'invalid_credentials', 'Le mot de passe actuel est incorrect.');
    }
    if (!password_ok(secret('mot_de_passe'))) invalid_field('Le nouveau mot de passe doit compter au moins 8 caractères.');
    $account['hash'] = password_hash(secret('mot_de_passe'), PASSWORD_DEFAULT);
    $db['devices'] = array_values(array_filter($db['devices'], fn($d) => $d['account'] !== $me));
    reply(['account_id' => $me, 'message' => 'Votre mot de passe a été modifié.']);
}

/** Sends a code to the new address; posted again, it is the resend. */
function do_change_email(): never
{
    global $me;
    $account = &member();
    $email = field('email');
    if (!email_ok($email)) invalid_field('Indiquez une adresse e-mail valide.');
    $owner = find_account($email);
    if ($owner !== 0 && $owner !== $me) fail(409, 'already_registered', 'Cette adresse e-mail est déjà utilisée.');
    $pending = $account['email_change'];
    if ($pending !== null && $pending['email'] === $email && code_wait($pending) > 0) too_early($pending);
    $account['email_change'] = ['email' => $email] + send_code($email, 'Code de confirmation d’e-mail');
    reply(['account_id' => $me, 'wait' => CODE_WAIT]);
}

function do_verify_email_otp(): never
{
    global $me;
    $account = &member();
    if (!code_ok($account['email_change'])) invalid_code();
    $account['email'] = $account['email_change']['email'];
    $account['email_change'] = null;
    reply(['account_id' => $me, 'profile' => profile($me), 'message' => 'Votre adresse e-mail a été confirmée.']);
}

/** Credits the wallet and records the operation, with its proof document when one is joined. */
function do_recharge(): never
{
    global $db, $me;
    $account = &member();
    $amount = cents(field('montant'));
    if (!$amount) invalid_field('Indiquez un montant valide, par exemple 5000.');
    if (!mode_ok(id_field('mode_id'))) invalid_field('Choisissez un moyen de paiement.');
    if (field('reference') === '' || strlen(field('reference')) > 120) invalid_field('Indiquez la référence de votre paiement.');
    $proof = '';
    if (isset($_FILES['preuve'])) {
        $proof = store_upload('preuve', 'preuves', ['jpg', 'png', 'webp', 'pdf']) ?? invalid_field('Joignez une image ou un PDF de 2 Mo au plus.');
    }
    $account['solde'] += $amount;
    $db['operations'][] = ['account' => $me, 'type' => 'recharge', 'amount' => $amount, 'mode_id' => id_field('mode_id'),
        'reference' => field('reference'), 'proof' => $proof, 'date' => now()];
    reply(['account_id' => $me, 'profile' => profile($me), 'message' => 'Votre recharge de ' . fcfa($amount) . ' a été enregistrée.']);
}

function do_retrait(): never
{
    global $db, $me;
    $account = &member();
    $amount = cents(field('montant'));
    if (!$amount) invalid_field('Indiquez un montant valide, par exemple 5000.');
    if (strlen(digits(field('telephone'))) < 6) invalid_field('Indiquez le téléphone qui recevra le retrait.');
    if ($amount > $account['solde']) fail(400, 'insufficient_balance', 'Votre solde est insuffisant pour ce retrait.');
    $account['solde'] -= $amount;
    $db['operations'][] = ['account' => $me, 'type' => 'retrait', 'amount' => $amount, 'telephone' => field('telephone'), 'date' => now()];
    reply(['account_id' => $me, 'profile' => profile($me), 'message' => 'Votre demande de retrait de ' . fcfa($amount) . ' a été enregistrée.']);
}

/** A new device credential for the signed-in account, valid 30 days. */
function do_device_remember(): never
{
    global $db, $me;
    member();
    $token = bin2hex(random_bytes(32));
    $expires = time() + 30 * 86400;
    $db['devices'][] = ['account' => $me, 'expires_at' => $expires, 'tokens' => [$token]];
    reply(['account_id' => $me, 'device' => ['token' => $token, 'expires_at' => $expires]]);
}

/** Index of the unexpired device record that holds the token, or a 401 refusal. */
function device_index(string $token): int
{
    global $db;
    foreach ($db['devices'] as $index => $device) {
        if ($device['expires_at'] > time() && preg_match('/^[a-f0-9]{64}$/', $token) && in_array($token, $device['tokens'], true)) {
            return $index;
        }
    }
    fail(401, 'device_invalid', 'Cette connexion enregistrée n’est plus valable.');
}

/**
 * Signs the session in from a device token and rotates it: the new token keeps the expiry and is
 * valid together with the older ones until device_commit.
 */
function do_device_resume(): never
{
    global $db;
    $index = device_index(field('device_token'));
    $device = &$db['devices'][$index];
    $token = bin2hex(random_bytes(32));
    $device['tokens'] = array_slice(array_merge($device['tokens'], [$token]), -3);
    sign_in($device['account']);
    reply(session_reply() + ['device' => ['token' => $token, 'expires_at' => $device['expires_at']]]);
}

/** Keeps only the committed token of the device. */
function do_device_commit(): never
{
    global $db, $me;
    member();
    $index = device_index(field('device_token'));
    if ($db['devices'][$index]['account'] !== $me) fail(409, 'account_changed', 'Le compte a changé.');
    $db['devices'][$index]['tokens'] = [field('device_token')];
    reply(['account_id' => $me, 'device' => ['expires_at' => $db['devices'][$index]['expires_at']]]);
}

function do_device_revoke(): never
{
    global $me;
    revoke_device(field('device_token'));
    reply(['account_id' => $me]);
}

function revoke_device(string $token): void
{
    global $db;
    $db['devices'] = array_values(array_filter($db['devices'], fn($d) => $token === '' || !in_array($token, $d['tokens'], true)));
}

function too_early(array $pending): never
{
    fail(429, 'too_early', 'Patientez avant de demander un nouveau code.', ['wait' => code_wait($pending)]);
}

function invalid_code(): never
{
    fail(400, 'invalid_code', 'Ce code est incorrect.');
}

function invalid_field(string $message): never
{
    fail(400, 'invalid_field', $message);
}
