<?php
/*
 * Stands in for the site's backend: the router of PHP's built-in server. Uploaded profile photos
 * live in the state folder and are served from there; every other path is served as usual.
 */

require_once __DIR__ . '/lib/app.php';

$path = parse_url($_SERVER['REQUEST_URI'], PHP_URL_PATH);
if (!preg_match('#^/(images/profils/[A-Za-z0-9_-]+\.(jpg|png|webp))$#', $path, $m)) return false;
$file = image_file($m[1]);
if (!is_file($file)) {
    http_response_code(404);
    return true;
}
header('Content-Type: ' . ['jpg' => 'image/jpeg', 'png' => 'image/png', 'webp' => 'image/webp'][$m[2]]);
header('Content-Length: ' . filesize($file));
readfile($file);
