<?php
/*
 * Stands in for the site's backend: the state file, the JSON envelope, the cookie session with its
 * CSRF token, money and field helpers, image hashes, the "sent" codes and the session object.
 */

ini_set('display_errors', 'stderr');
require_once __DIR__ . '/seed.php';
require_once __DIR__ . '/shop.php';

/** Seconds before a code may be sent again. */
const CODE_WAIT = 60;
const SESSION_COOKIE = 'site_session';

/** The state folder, STUB_STATE_DIR or a folder in the system's temporary directory. */
function state_dir(): string
{
    $dir = getenv('STUB_STATE_DIR') ?: sys_get_temp_dir() . '/site-stub';
    if (!is_dir($dir)) mkdir($dir, 0777, true);
    return $dir;
}

/** Opens the state under an exclusive lock, seeding it on first use. */
function state_open(): void
{
    global $db, $lock;
    $lock = fopen(state_dir() . '/state.json', 'c+');
    flock($lock, LOCK_EX);
    $raw = stream_get_contents($lock);
    $db = $raw === '' ? seed_state() : json_decode($raw, true);
}

function state_save(): void
{
    global $db, $lock;
    ftruncate($lock, 0);
    rewind($lock);
    fwrite($lock, json_encode($db, JSON_UNESCAPED_UNICODE | JSON_UNESCAPED_SLASHES));
    fflush($lock);
    flock($lock, LOCK_UN);
    fclose($lock);
}

/** Writes the state, then the envelope, and ends the request. */
function send(int $status, array $body): never
{
    state_save();
    http_response_code($status);
    header('Content-Type: application/json; charset=utf-8');
    header('Cache-Control: no-store');
    echo json_encode(['schema_version' => 1] + $body, JSON_UNESCAPED_UNICODE | JSON_UNESCAPED_SLASHES);
    exit;
}

function reply(array $data = []): never
{
    send(200, ['ok' => true, 'data' => (object) $data]);
}

function fail(int $status, string $code, string $message, ?array $data = null): never
{
    $body = ['ok' => false, 'error' => ['code' => $code, 'message' => $message]];
    if ($data !== null) $body['data'] = (object) $data;
    send($status, $body);
}

/**
 * Opens the state and reads the session from its cookie. Every POST must carry the session's CSRF
 * token and the account the app believes is signed in.
 */
function boot(): void
{
    global $db, $sid, $me;
    state_open();
    $sid = $_COOKIE[SESSION_COOKIE] ?? '';
    if (!is_string($sid) || !isset($db['sessions'][$sid])) $sid = null;
    $me = $sid === null ? 0 : $db['sessions'][$sid]['account'];
    if ($_SERVER['REQUEST_METHOD'] !== 'POST') return;
    if ($sid === null || !hash_equals($db['sessions'][$sid]['csrf'], field('android_csrf'))) {
        fail(403, 'csrf_invalid', 'Votre session a expiré. Réessayez.');
    }
    if (field('expected_account_id') !== (string) $me) {
        fail(409, 'account_changed', 'Le compte a changé. Vérifiez votre compte avant de continuer.');
    }
}

/** A new signed-out session, sent as a cookie. */
function session_new(): void
{
    global $db, $sid, $me;
    $sid = bin2hex(random_bytes(16));
    $me = 0;
    $db['sessions'][$sid] = ['csrf' => bin2hex(random_bytes(32)), 'account' => 0];
    setcookie(SESSION_COOKIE, $sid, ['path' => '/', 'httponly' => true, 'samesite' => 'Lax']);
}

function sign_in(int $account): void
{
    global $db, $sid, $me;
    $db['sessions'][$sid]['account'] = $account;
    $me = $account;
}

/** The signed-in account, or a 401 refusal. */
function &member(): array
{
    global $db, $me;
    if ($me <= 0) fail(401, 'authentication_required', 'Connectez-vous pour continuer.');
    return $db['accounts'][$me];
}

/** A trimmed form or query value; "" when absent or not a plain value. */
function field(string $key): string
{
    $value = $_POST[$key] ?? $_GET[$key] ?? '';
    return is_string($value) ? trim($value) : '';
}

/** A secret field, untrimmed. */
function secret(string $key): string
{
    $value = $_POST[$key] ?? '';
    return is_string($value) ? $value : '';
}

/** A decimal id 1..9999999999, or 0. */
function id_field(string $key): int
{
    return preg_match('/^[1-9][0-9]{0,9}$/', field($key)) ? (int) field($key) : 0;
}

/** Amount in cents from a decimal string with at most 2 decimals, or null. */
function cents(string $value): ?int
{
    if (!preg_match('/^([0-9]{1,12})(?:\.([0-9]{1,2}))?$/', $value, $m)) return null;
    return (int) $m[1] * 100 + (int) str_pad($m[2] ?? '', 2, '0');
}

function money(int $cents): string
{
    return ($cents < 0 ? '-' : '') . intdiv(abs($cents), 100) . '.' . sprintf('%02d', abs($cents) % 100);
}

/** Display text such as "1 500 FCFA" or "2 500,50 FCFA". */
function fcfa(int $cents): string
{
    return number_format($cents / 100, $cents % 100 ? 2 : 0, ',', ' ') . ' FCFA';
}

/** 8 characters or more, at most 72 bytes. */
function password_ok(string $password): bool
{
    return preg_match('/^.{8,}$/us', $password) && strlen($password) <= 72;
}

function email_ok(string $email): bool
{
    return strlen($email) <= 190 && filter_var($email, FILTER_VALIDATE_EMAIL) !== false;
}

function digits(string $value): string
{
    return preg_replace('/[^0-9]/', '', $value);
}

function now(): string
{
    return date('Y-m-d H:i:s');
}

/** Dates as the app shows them: 16/12/2025 14:30. */
function shown_date(string $date, bool $time = true): string
{
    return date($time ? 'd/m/Y H:i' : 'd/m/Y', strtotime($date));
}

/** The origin the request came to, as BASE: scheme://host:port/. */
function base_url(): string
{
    return (($_SERVER['HTTPS'] ?? '') === 'on' ? 'https' : 'http') . '://' . $_SERVER['HTTP_HOST'] . '/';
}

/** The file behind an image path: uploaded photos live in the state folder. */
function image_file(string $path): string
{
    return str_starts_with($path, 'images/profils/')
        ? state_dir() . '/profils/' . basename($path)
        : dirname(__DIR__) . '/' . $path;
}

/** {path, sha256, width, height} of an image, computed from the file. */
function image_info(string $path): array
{
    static $known = [];
    if (!isset($known[$path])) {
        $file = image_file($path);
        [$width, $height] = getimagesize($file);
        $known[$path] = ['path' => $path, 'sha256' => hash_file('sha256', $file), 'width' => $width, 'height' => $height];
    }
    return $known[$path];
}

/** Path to sha256 of every image the site serves, and of the signed-in member's photo. */
function brand_hashes(): array
{
    global $db, $me;
    $hashes = [];
    $root = dirname(__DIR__) . '/';
    $files = new RecursiveIteratorIterator(new RecursiveDirectoryIterator($root . 'images', FilesystemIterator::SKIP_DOTS));
    foreach ($files as $file) {
        $hashes[substr($file->getPathname(), strlen($root))] = hash_file('sha256', $file->getPathname());
    }
    $photo = $me > 0 ? $db['accounts'][$me]['photo'] : '';
    if ($photo !== '') $hashes[$photo] = image_info($photo)['sha256'];
    ksort($hashes);
    return $hashes;
}

/**
 * "Sends" a 6-digit code: the messages file of the state folder and the server log stand in for
 * the e-mail and SMS services. Returns the pending code record.
 */
function send_code(string $recipient, string $subject): array
{
    $code = sprintf('%06d', random_int(0, 999999));
    file_put_contents(state_dir() . '/messages.log', date('c') . "\t$recipient\t$code\t$subject\n", FILE_APPEND | LOCK_EX);
    error_log("message to $recipient: $subject $code");
    return ['code' => $code, 'sent' => time()];
}

/** Seconds left before a new code may be sent. */
function code_wait(?array $pending): int
{
    return $pending === null ? 0 : max(0, $pending['sent'] + CODE_WAIT - time());
}

function code_ok(?array $pending): bool
{
    return $pending !== null && hash_equals($pending['code'], field('code'));
}

function profile(int $id): array
{
    global $db;
    $account = $db['accounts'][$id];
    return [
        'id' => $id,
        'nom_complet' => $account['nom'],
        'email' => $account['email'],
        'telephone' => $account['telephone'],
        'photo_profil' => $account['photo'],
        'solde' => money($account['solde']),
        'niveau_actuel' => $account['niveau'],
    ];
}

/** The full session object: every reply that carries it replaces the app's session. */
function session_reply(): array
{
    global $db, $sid, $me;
    $data = [
        'authenticated' => $me > 0,
        'account_id' => $me,
        'tokens' => ['android_csrf' => $db['sessions'][$sid]['csrf']],
        'home_summary_capability' => true,
        'device_session_capability' => true,
        'device_session_enrollment_allowed' => $me > 0,
        'brand_hashes' => (object) brand_hashes(),
    ];
    if ($me > 0) $data['profile'] = profile($me);
    return $data;
}

/** The account whose e-mail or phone matches the identifier, or 0. */
function find_account(string $identifier): int
{
    global $db;
    $phone = digits($identifier);
    foreach ($db['accounts'] as $id => $account) {
        if (strcasecmp($account['email'], $identifier) === 0) return $id;
        $known = digits($account['telephone']);
        if (!str_contains($identifier, '@') && strlen($phone) >= 8 && ($known === $phone || str_ends_with($known, $phone))) return $id;
    }
    return 0;
}

/** Where a code for this identifier goes: the account's e-mail, or its phone for a phone identifier. */
function recipient(int $id, string $identifier): string
{
    global $db;
    return str_contains($identifier, '@') ? $db['accounts'][$id]['email'] : $db['accounts'][$id]['telephone'];
}
