<?php
/*
 * Stands in for the site's backend: the shop objects built from the state (products, carts,
 * destinations, shipping quotes, orders, payment modes, partner shops and commissions).
 */

/** Share of an order's subtotal paid to the shop's partner (rank 1) and to its sponsor (rank 2). */
const COMMISSION_RATES = [1 => 10, 2 => 3];

/** The Product object, with its gallery and full-size sources. */
function product_out(array $p): array
{
    global $db;
    $fees = $db['fees'][$p['category']];
    $text = fn(?int $fee) => $p['gratuit'] ? 'Gratuite' : ($fee === null ? 'Sur devis' : fcfa($fee) . ' (base)');
    return [
        'id' => $p['id'],
        'title' => $p['title'],
        'price' => money($p['price']),
        'image' => $p['images'][0],
        'summary' => $p['summary'],
        'description' => $p['description'],
        'category' => $p['category'],
        'stock' => $p['stock'],
        'shipping' => [
            'gratuit' => $p['gratuit'],
            'national' => $text($fees['nationale']),
            'international' => $text($fees['internationale']),
            'texte' => $p['gratuit'] ? 'Livraison offerte vers toutes nos destinations.'
                : 'Frais selon la ville et la quantité, calculés au paiement.',
        ],
        'gallery' => $p['images'],
        'image_detail' => image_info($p['images'][0]),
        'gallery_detail' => array_map('image_info', $p['images']),
    ];
}

function product(int $id): ?array
{
    global $db;
    return $db['products'][$id] ?? null;
}

/** The product or a 404 refusal. */
function product_or_fail(int $id): array
{
    return product($id) ?? fail(404, 'not_found', 'Produit indisponible.');
}

function cities_out(): array
{
    global $db;
    return array_map(fn($c) => $c['meta'] ? array_merge([$c['name']], $c['meta']) : $c['name'], $db['cities']);
}

/** The Cart object for product id => quantity. */
function cart_out(array $items): array
{
    global $db;
    $lines = [];
    $count = 0;
    $subtotal = 0;
    foreach ($items as $id => $quantity) {
        $p = product($id);
        $lines[] = ['id' => $id, 'title' => $p['title'], 'image' => $p['images'][0], 'price' => money($p['price']), 'stock' => $p['stock'], 'quantity' => $quantity];
        $count += $quantity;
        $subtotal += $p['price'] * $quantity;
    }
    return ['lines' => $lines, 'count' => $count, 'subtotal' => money($subtotal), 'cities' => cities_out(), 'carriers' => $db['carriers']];
}

/** Checks that each quantity is 1..999999 and within stock; refuses otherwise. */
function check_stock(array $items): void
{
    foreach ($items as $id => $quantity) {
        $p = product_or_fail($id);
        if ($quantity < 1 || $quantity > 999999) fail(400, 'invalid_field', 'Quantité invalide.');
        if ($quantity > $p['stock']) fail(409, 'out_of_stock', $p['stock'] > 0
            ? "Stock disponible pour {$p['title']} : {$p['stock']}." : "{$p['title']} est en rupture de stock.");
    }
}

/** quantites[<id>] of the request as product id => quantity. */
function quantities_field(): array
{
    $items = [];
    $raw = $_POST['quantites'] ?? [];
    foreach (is_array($raw) ? $raw : [] as $id => $quantity) {
        if (!preg_match('/^[1-9][0-9]{0,9}$/', (string) $id) || !is_string($quantity) || !preg_match('/^[0-9]{1,6}$/', $quantity)) {
            fail(400, 'invalid_field', 'Quantités invalides.');
        }
        $items[(int) $id] = (int) $quantity;
    }
    return $items;
}

/** The destination named by the ville field, or a 400 refusal. */
function city_field(): array
{
    global $db;
    foreach ($db['cities'] as $city) {
        if ($city['name'] === field('ville')) return $city;
    }
    fail(400, 'invalid_field', 'Choisissez une ville de la liste.');
}

/**
 * Shipping fee groups: per category, the base fee of the destination type times a coefficient of
 * 1 plus a half per extra item. Free-shipping products make their own group at 0.
 */
function shipping_groups(array $items, string $type): array
{
    global $db;
    $counts = [];
    foreach ($items as $id => $quantity) {
        $p = product($id);
        $key = $p['category'] . ($p['gratuit'] ? '|gratuit' : '');
        $counts[$key] = ($counts[$key] ?? 0) + $quantity;
    }
    $groups = [];
    foreach ($counts as $key => $quantity) {
        [$category, $free] = array_pad(explode('|', $key), 2, '');
        $base = $free ? null : $db['fees'][$category][$type];
        $half = ($quantity + 1) % 2 === 1;
        $groups[] = [
            'category' => $category,
            'quantity' => $quantity,
            'fee' => $free ? 0 : ($base === null ? null : intdiv($base * ($quantity + 1), 2)),
            'base' => $base,
            'coefficient' => $free || $base === null ? null : intdiv($quantity + 1, 2) . ($half ? '.5' : '.0'),
        ];
    }
    return $groups;
}

/** Amounts of a quote for these items and this destination, in cents (shipping null: on estimate). */
function quote_amounts(array $items, array $city): array
{
    $groups = shipping_groups($items, $city['type']);
    $subtotal = 0;
    foreach ($items as $id => $quantity) $subtotal += product($id)['price'] * $quantity;
    $fees = array_column($groups, 'fee');
    $shipping = in_array(null, $fees, true) ? null : array_sum($fees);
    return ['subtotal' => $subtotal, 'shipping' => $shipping, 'total' => $shipping === null ? null : $subtotal + $shipping, 'groups' => $groups];
}

/** The quote object of the reply. */
function quote_out(array $amounts, array $city, bool $available): array
{
    $hours = $city['type'] === 'nationale' ? 24 : 72;
    $money = fn(?int $value) => $value === null ? null : money($value);
    return [
        'subtotal' => money($amounts['subtotal']),
        'shipping' => $money($amounts['shipping']),
        'total' => $money($amounts['total']),
        'available' => $available,
        'destination' => ['type_destination' => $city['type'], 'ville' => $city['name']],
        'delivery_estimate' => ['hours' => $hours, 'label' => "Livraison estimée : $hours h après confirmation de la commande."],
        'groups' => array_map(fn($g) => ['fee' => $money($g['fee']), 'base' => $money($g['base'])] + $g, $amounts['groups']),
    ];
}

/**
 * Quotes the items for the chosen city. A payable quote is kept under a new token; a destination
 * served on estimate only answers shipping_quote_required with the quote.
 */
function quote_reply(array $items, array $record, ?int $balance): never
{
    global $db;
    $city = city_field();
    $amounts = quote_amounts($items, $city);
    $data = $balance === null ? [] : ['balance' => money($balance)];
    if ($amounts['shipping'] === null) {
        fail(409, 'shipping_quote_required', 'La livraison vers cette destination se fait sur devis. Contactez le support avant de commander.',
            $data + ['quote' => quote_out($amounts, $city, false)]);
    }
    foreach ($items as $id => $quantity) {
        $p = product($id);
        if ($quantity > $p['stock']) {
            reply($data + ['quote' => quote_out($amounts, $city, false), 'message' => "Stock disponible pour {$p['title']} : {$p['stock']}."]);
        }
    }
    $token = bin2hex(random_bytes(32));
    $db['quotes'][$token] = $record + ['items' => $items, 'city' => $city['name'], 'order' => 0] + $amounts;
    reply($data + ['token' => $token, 'quote' => quote_out($amounts, $city, true)]);
}

/** The kept quote of this token, checked against its kind and owner and the quoted city. */
function &quote_for(string $token, string $kind, string $owner): array
{
    global $db;
    $quote = $db['quotes'][$token] ?? null;
    if (!preg_match('/^[a-f0-9]{64}$/', $token) || $quote === null || $quote['kind'] !== $kind || $quote['owner'] !== $owner) {
        fail(400, 'quote_invalid', 'Ce devis n’est plus valable. Actualisez les frais.');
    }
    if ($quote['order'] === 0 && $quote['city'] !== field('ville')) {
        fail(400, 'quote_invalid', 'La ville a changé depuis le devis. Actualisez les frais.');
    }
    return $db['quotes'][$token];
}

/** Checks the delivery fields shared by every payment: recipient and carrier. */
function check_delivery(string $recipient): void
{
    global $db;
    if ($recipient === '' || strlen($recipient) > 120) fail(400, 'invalid_field', 'Indiquez le nom du destinataire.');
    if (!in_array(field('transport') ?: field('societe_transport'), $db['carriers'], true)) {
        fail(400, 'invalid_field', 'Choisissez une société de transport de la liste.');
    }
}

/** Stores a new order made of the quote's items and returns its id. */
function order_create(array $quote, array $fields): int
{
    global $db;
    $id = $db['next_order']++;
    $lines = [];
    foreach ($quote['items'] as $pid => $quantity) {
        $p = product($pid);
        $lines[] = ['product_id' => $pid, 'title' => $p['title'], 'image' => $p['images'][0], 'price' => $p['price'], 'quantity' => $quantity];
    }
    $db['orders'][$id] = $fields + [
        'id' => $id,
        'date' => now(),
        'status' => 'en_cours',
        'lines' => $lines,
        'subtotal' => $quote['subtotal'],
        'shipping' => $quote['shipping'],
        'total' => $quote['total'],
        'city' => $quote['city'],
        'carrier' => field('transport') ?: field('societe_transport'),
        'refund_reference' => '',
    ];
    return $id;
}

/** A member's order as the orders screen reads it. */
function order_out(array $o): array
{
    $first = $o['lines'][0];
    return [
        'id' => $o['id'],
        'date' => shown_date($o['date']),
        'status' => $o['status'],
        'payment' => $o['payment'],
        'title' => $first['title'],
        'image' => $first['image'],
        'quantity' => array_sum(array_column($o['lines'], 'quantity')),
        'subtotal' => money($o['subtotal']),
        'shipping' => money($o['shipping']),
        'total' => money($o['total']),
        'lines' => array_map(fn($l) => ['title' => $l['title'], 'quantity' => $l['quantity'], 'price' => money($l['price'])], $o['lines']),
        'reference' => $o['reference'],
        'recipient' => $o['recipient'],
        'phone' => $o['phone'],
        'city' => $o['city'],
        'carrier' => $o['carrier'],
    ];
}

/**
 * One page of rows sorted by descending id, before the cursor id when given (avant), and the
 * cursor of the next page (0 when none).
 */
function page_before(array $rows, int $before, int $size): array
{
    usort($rows, fn($a, $b) => $b['id'] <=> $a['id']);
    $rows = array_values(array_filter($rows, fn($r) => $before === 0 || $r['id'] < $before));
    $page = array_slice($rows, 0, $size);
    return [$page, count($rows) > $size ? end($page)['id'] : 0];
}

/** One page of products by ascending id after the cursor id (apres), and the next cursor. */
function page_after(array $products, int $after, int $size): array
{
    usort($products, fn($a, $b) => $a['id'] <=> $b['id']);
    $products = array_values(array_filter($products, fn($p) => $p['id'] > $after));
    $page = array_slice($products, 0, $size);
    return [array_map('product_out', $page), count($products) > $size ? end($page)['id'] : 0];
}

function modes_out(): array
{
    global $db;
    return array_map(fn($m) => $m + ['logo_sha256' => image_info($m['logo'])['sha256']], $db['modes']);
}

function mode_ok(int $id): bool
{
    global $db;
    return in_array($id, array_column($db['modes'], 'id'), true);
}

/** The account owning the shop of this slug, active and at level 1 or more, or 0. */
function shop_owner(string $slug): int
{
    global $db;
    foreach ($db['accounts'] as $id => $account) {
        $shop = $account['shop'];
        if ($shop !== null && $shop['slug'] === $slug && $shop['active'] && $account['niveau'] > 0) return $id;
    }
    return 0;
}

/** Commissions earned by an account: rank 1 on its shop's paid orders, rank 2 on its direct referrals' shops. */
function commissions(int $account): array
{
    global $db;
    $ranks = [];
    foreach ($db['accounts'] as $id => $other) {
        if ($other['shop'] === null) continue;
        if ($id === $account) $ranks[$other['shop']['slug']] = 1;
        elseif ($other['parrain'] === $account) $ranks[$other['shop']['slug']] = 2;
    }
    $rows = [];
    foreach ($db['orders'] as $order) {
        $rank = $ranks[$order['shop'] ?? ''] ?? 0;
        if ($rank === 0 || $order['payment'] !== 'paye') continue;
        $rows[] = ['id' => $order['id'], 'date' => $order['date'], 'rank' => $rank, 'amount' => intdiv($order['subtotal'] * COMMISSION_RATES[$rank], 100)];
    }
    return $rows;
}

/** Lowercase ASCII of a text, so a search ignores case and accents: "Écouteurs" gives "ecouteurs". */
function fold(string $text): string
{
    setlocale(LC_CTYPE, 'C.UTF-8');
    return strtolower((string) iconv('UTF-8', 'ASCII//TRANSLIT', $text));
}

/** Does the product match the search text? */
function matches(array $p, string $q): bool
{
    if ($q === '') return true;
    foreach (['title', 'summary', 'description', 'category'] as $key) {
        if (str_contains(fold($p[$key]), fold($q))) return true;
    }
    return false;
}
