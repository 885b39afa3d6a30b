<?php
/*
 * Stands in for the site's backend: api/android_commerce.php, the public catalogue, the member
 * cart and checkout paid from the wallet, orders, the partner space, and the partner shops where
 * visitors order and pay by transfer.
 */

require_once __DIR__ . '/../lib/app.php';

const CATALOGUE_PAGE = 8;
const ORDERS_PAGE = 5;

boot();
$method = $_SERVER['REQUEST_METHOD'] === 'POST' ? 'POST' : 'GET';
$action = field('action');
$actions = [
    'GET' => ['catalogue', 'product', 'cart', 'orders', 'partner', 'guestshop', 'guesttracking'],
    'POST' => ['cart_add', 'cart_remove', 'cart_update', 'cart_merge', 'cart_quote', 'buy_quote', 'cart_pay', 'buy_pay',
        'partner_profile', 'partner_selection', 'partner_level', 'guest_cart_add', 'guest_cart_remove', 'guest_cart_update',
        'guest_quote', 'guest_pay', 'guest_payment'],
][$method];
if (!in_array($action, $actions, true)) fail(400, 'unknown_action', 'Action inconnue.');
('do_' . $action)();

/** Public: search, category, sort and pages; page 1 also carries the best sellers. */
function do_catalogue(): never
{
    global $db;
    $q = field('q');
    $category = field('categorie') ?: field('category');
    $sort = field('tri') ?: field('sort');
    $page = id_field('page') ?: 1;
    $products = array_values(array_filter($db['products'], fn($p) => matches($p, $q) && ($category === '' || $p['category'] === $category)));
    usort($products, fn($a, $b) => match ($sort) {
        'prix_asc' => $a['price'] <=> $b['price'],
        'prix_desc' => $b['price'] <=> $a['price'],
        default => strcmp($b['created'], $a['created']),
    } ?: $b['id'] <=> $a['id']);
    $data = [
        'page' => $page,
        'pages' => (int) ceil(count($products) / CATALOGUE_PAGE),
        'categories' => array_values(array_unique(array_column($db['products'], 'category'))),
        'products' => array_map('product_out', array_slice($products, ($page - 1) * CATALOGUE_PAGE, CATALOGUE_PAGE)),
    ];
    if ($page === 1) {
        $sold = [];
        foreach ($db['orders'] as $order) {
            foreach ($order['lines'] as $line) $sold[$line['product_id']] = ($sold[$line['product_id']] ?? 0) + $line['quantity'];
        }
        $best = array_filter($products, fn($p) => $p['stock'] > 0);
        usort($best, fn($a, $b) => ($sold[$b['id']] ?? 0) <=> ($sold[$a['id']] ?? 0) ?: $b['id'] <=> $a['id']);
        $data['recommendations'] = array_map('product_out', array_slice($best, 0, 8));
    }
    reply($data);
}

function do_product(): never
{
    $id = id_field('id');
    if ($id === 0) fail(400, 'invalid_field', 'Produit invalide.');
    reply(['product' => product_out(product_or_fail($id))]);
}

/** The member's cart: product id => quantity. */
function &cart(): array
{
    global $db, $me;
    member();
    $db['carts'][$me] ??= [];
    return $db['carts'][$me];
}

function cart_reply(): never
{
    global $me;
    reply(['account_id' => $me] + cart_out(cart()));
}

function do_cart(): never
{
    cart_reply();
}

/** produit_id and quantite of the request, checked. */
function item_field(): array
{
    $id = id_field('produit_id');
    $quantity = id_field('quantite');
    product_or_fail($id);
    if ($quantity === 0 || $quantity > 999999) fail(400, 'invalid_field', 'Quantité invalide.');
    return [$id, $quantity];
}

function do_cart_add(): never
{
    $items = &cart();
    [$id, $quantity] = item_field();
    check_stock([$id => ($items[$id] ?? 0) + $quantity]);
    $items[$id] = ($items[$id] ?? 0) + $quantity;
    cart_reply();
}

function do_cart_remove(): never
{
    $items = &cart();
    unset($items[id_field('produit_id')]);
    cart_reply();
}

function do_cart_update(): never
{
    $items = &cart();
    $quantities = quantities_field();
    check_stock($quantities);
    $items = array_replace($items, $quantities);
    cart_reply();
}

/** Adds the visitor basket once per import token, within stock. */
function do_cart_merge(): never
{
    global $db, $me;
    $items = &cart();
    $token = field('import_token');
    if (!preg_match('/^[a-f0-9]{64}$/', $token)) fail(400, 'invalid_field', 'Import invalide.');
    $quantities = quantities_field();
    if (!in_array("$me:$token", $db['merged'], true)) {
        foreach ($quantities as $id => $quantity) {
            $p = product($id);
            if ($p !== null && $p['stock'] > 0 && $quantity > 0) $items[$id] = min(($items[$id] ?? 0) + $quantity, $p['stock']);
        }
        $db['merged'][] = "$me:$token";
    }
    cart_reply();
}

function do_cart_quote(): never
{
    global $me;
    $items = cart();
    if (!$items) fail(400, 'empty_cart', 'Votre panier est vide.');
    quote_reply($items, ['kind' => 'cart', 'owner' => (string) $me], member()['solde']);
}

function do_buy_quote(): never
{
    global $me;
    [$id, $quantity] = item_field();
    quote_reply([$id => $quantity], ['kind' => 'buy', 'owner' => (string) $me], member()['solde']);
}

/** Pays a member quote from the wallet: stock and balance checked, stock taken, order stored. */
function pay_from_wallet(array &$quote, string $phone): void
{
    global $db, $me;
    $account = &member();
    check_delivery(field('nom_destinataire'));
    check_stock($quote['items']);
    if ($quote['total'] > $account['solde']) fail(400, 'insufficient_balance', 'Votre solde est insuffisant. Rechargez votre compte.');
    $account['solde'] -= $quote['total'];
    foreach ($quote['items'] as $id => $quantity) $db['products'][$id]['stock'] -= $quantity;
    $quote['order'] = order_create($quote, [
        'account' => $me, 'shop' => null, 'payment' => 'paye', 'recipient' => field('nom_destinataire'), 'phone' => $phone,
        'email' => '', 'mode_id' => 0, 'reference' => 'SOLDE-' . strtoupper(bin2hex(random_bytes(4))), 'tracking' => '',
    ]);
}

/** The reply to a payment; a second payment with the same token answers the order already made. */
function paid(array $quote, bool $replayed): never
{
    global $me;
    reply(['account_id' => $me, 'order_id' => $quote['order'], 'replayed' => $replayed, 'profile' => profile($me),
        'message' => $replayed ? 'Commande déjà enregistrée.' : 'Commande enregistrée.']);
}

function do_cart_pay(): never
{
    global $me;
    $items = &cart();
    $quote = &quote_for(field('token'), 'cart', (string) $me);
    if ($quote['order'] !== 0) paid($quote, true);
    $number = digits(field('telephone_numero_livraison'));
    if (!preg_match('/^\+[0-9]{1,4}$/', field('telephone_indicatif')) || !preg_match('/^[0-9]{6,15}$/', $number)) {
        fail(400, 'invalid_field', 'Indiquez un numéro de 6 à 15 chiffres.');
    }
    if ($items != $quote['items']) fail(409, 'quote_changed', 'Votre panier a changé depuis le devis. Actualisez les frais.');
    pay_from_wallet($quote, field('telephone_indicatif') . ' ' . $number);
    $items = [];
    paid($quote, false);
}

function do_buy_pay(): never
{
    global $me;
    member();
    $quote = &quote_for(field('checkout_token'), 'buy', (string) $me);
    if ($quote['order'] !== 0) paid($quote, true);
    if (!preg_match('/^\+?[0-9]{6,19}$/', field('telephone_livraison'))) fail(400, 'invalid_field', 'Indiquez un numéro de 6 à 15 chiffres.');
    if ([id_field('produit_id') => id_field('quantite')] != $quote['items']) {
        fail(409, 'quote_changed', 'La quantité a changé depuis le devis. Actualisez les frais.');
    }
    pay_from_wallet($quote, field('telephone_livraison'));
    paid($quote, false);
}

/** The member's orders, newest first, filtered and paged with the avant cursor. */
function do_orders(): never
{
    global $db, $me;
    member();
    $filters = ['all' => null, 'en_cours' => ['en_cours'], 'expediee' => ['expedie', 'livre'], 'annulee' => ['annule']];
    $filter = field('filter') ?: 'all';
    if (!array_key_exists($filter, $filters)) fail(400, 'invalid_field', 'Filtre inconnu.');
    $rows = array_filter($db['orders'], fn($o) => $o['account'] === $me && ($filters[$filter] === null || in_array($o['status'], $filters[$filter], true)));
    [$page, $next] = page_before($rows, id_field('avant'), ORDERS_PAGE);
    reply(['account_id' => $me, 'orders' => array_map('order_out', $page), 'next_cursor' => $next]);
}

function levels_out(int $level): array
{
    global $db;
    return array_map(fn($l) => ['price' => money($l['price']), 'unlocked' => $l['id'] <= $level, 'available' => $l['id'] === $level + 1] + $l, $db['levels']);
}

function capacity(int $level): int
{
    global $db;
    return $level > 0 ? $db['levels'][$level - 1]['capacity'] : 0;
}

function shop_out(array $shop): array
{
    return array_intersect_key($shop, array_flip(['name', 'presentation', 'slug', 'active', 'photo']));
}

/** The partner space: the shop, the level and one of its four sections. */
function do_partner(): never
{
    global $db, $me;
    $account = member();
    $shop = $account['shop'];
    $selection = $shop['selection'] ?? [];
    $data = [
        'account_id' => $me,
        'level' => $account['niveau'],
        'shop' => $shop === null ? null : shop_out($shop),
        'selected_count' => count($selection),
        'capacity' => capacity($account['niveau']),
        'levels' => levels_out($account['niveau']),
    ];
    $q = field('q');
    switch (field('section')) {
        case 'boutique':
            break;
        case 'selection':
            $found = array_filter($db['products'], fn($p) => matches($p, $q));
            [$data['products'], $data['next_cursor']] = page_after($found, id_field('apres'), CATALOGUE_PAGE);
            $chosen = array_filter($db['products'], fn($p) => in_array($p['id'], $selection, true));
            [$data['selected'], $data['selected_next']] = page_after($chosen, id_field('selection_apres'), CATALOGUE_PAGE);
            $data['selected_ids'] = $selection;
            break;
        case 'commandes':
            $rows = array_filter($db['orders'], fn($o) => $shop !== null && $o['shop'] === $shop['slug']);
            [$page, $data['next_cursor']] = page_before($rows, id_field('avant'), ORDERS_PAGE);
            $data['orders'] = array_map(fn($o) => ['id' => $o['id'], 'date' => shown_date($o['date']), 'total' => money($o['total']),
                'status' => $o['status'], 'payment' => $o['payment']], $page);
            break;
        case 'commissions':
            $rows = commissions($me);
            [$page, $data['next_cursor']] = page_before($rows, id_field('avant'), ORDERS_PAGE);
            $data['total'] = money(array_sum(array_column($rows, 'amount')));
            $data['commissions'] = array_map(fn($c) => ['order_id' => $c['id'], 'date' => shown_date($c['date']),
                'amount' => money($c['amount']), 'rank' => $c['rank']], $page);
            break;
        default:
            fail(400, 'invalid_field', 'Section inconnue.');
    }
    reply($data);
}

/** The member's shop, opened on first use with a slug made from its name. */
function &own_shop(string $name): array
{
    global $db, $me;
    $account = &member();
    if ($account['shop'] === null) {
        $base = trim(preg_replace('/[^a-z0-9]+/', '-', fold($name)), '-') ?: 'boutique';
        $slug = $base;
        foreach ($db['accounts'] as $other) {
            if (($other['shop']['slug'] ?? '') === $slug) $slug = "$base-$me";
        }
        $account['shop'] = ['slug' => $slug, 'name' => $name, 'presentation' => '', 'active' => true, 'photo' => '', 'selection' => []];
    }
    return $account['shop'];
}

function do_partner_profile(): never
{
    global $me;
    $name = field('nom');
    $presentation = field('presentation');
    if (!preg_match('/^.{1,100}$/us', $name)) fail(400, 'invalid_field', 'Indiquez le nom de votre boutique (100 caractères au plus).');
    if (!preg_match('/^.{0,500}$/us', $presentation)) fail(400, 'invalid_field', 'La présentation compte 500 caractères au plus.');
    $shop = &own_shop($name);
    $shop['name'] = $name;
    $shop['presentation'] = $presentation;
    reply(['account_id' => $me, 'shop' => shop_out($shop)]);
}

/** Adds or removes products of the shop's selection, within the capacity of the level. */
function do_partner_selection(): never
{
    global $me;
    $account = &member();
    if ($account['niveau'] < 1 || $account['shop'] === null) fail(403, 'level_required', 'Activez le niveau 1 pour choisir vos produits.');
    $ids = [];
    foreach (is_array($_POST['produits'] ?? null) ? $_POST['produits'] : [] as $value) {
        if (!is_string($value) || !preg_match('/^[1-9][0-9]{0,9}$/', $value) || product((int) $value) === null) {
            fail(400, 'invalid_field', 'Produit invalide.');
        }
        $ids[] = (int) $value;
    }
    if (!$ids) fail(400, 'invalid_field', 'Cochez les produits à sélectionner.');
    $selection = &$account['shop']['selection'];
    if (field('operation') === 'ajouter') {
        $next = array_values(array_unique(array_merge($selection, $ids)));
        if (count($next) > capacity($account['niveau'])) fail(409, 'capacity_reached', 'Le plafond de votre niveau est atteint.');
        $selection = $next;
    } elseif (field('operation') === 'retirer') {
        $selection = array_values(array_diff($selection, $ids));
    } else {
        fail(400, 'invalid_field', 'Opération inconnue.');
    }
    reply(['account_id' => $me, 'selected_count' => count($selection), 'capacity' => capacity($account['niveau'])]);
}

/** Activates the next level, paid from the wallet; the first level opens the shop. */
function do_partner_level(): never
{
    global $db, $me;
    $account = &member();
    $pack = id_field('pack_id');
    $level = $db['levels'][$pack - 1] ?? fail(400, 'invalid_field', 'Niveau inconnu.');
    if ($pack <= $account['niveau']) fail(409, 'level_unlocked', 'Ce niveau est déjà débloqué.');
    if ($pack !== $account['niveau'] + 1) fail(409, 'level_unavailable', 'Activez d’abord le niveau précédent.');
    if ($level['price'] > $account['solde']) fail(400, 'insufficient_balance', 'Votre solde est insuffisant. Rechargez votre compte.');
    own_shop('Boutique de ' . explode(' ', $account['nom'])[0]);
    $account['solde'] -= $level['price'];
    $account['niveau'] = $pack;
    $db['operations'][] = ['account' => $me, 'type' => 'niveau', 'amount' => $level['price'], 'level' => $pack, 'date' => now()];
    reply(['account_id' => $me, 'profile' => profile($me), 'message' => "{$level['name']} activé."]);
}

/** The owner of the requested partner shop, or a 404 refusal. */
function shop_field(): int
{
    return shop_owner(field('boutique')) ?: fail(404, 'shop_not_found', 'Cette boutique n’est pas disponible.');
}

/** The visitor cart of this session in this shop. */
function &guest_cart(): array
{
    global $db, $sid;
    $db['guest_carts']["$sid/" . field('boutique')] ??= [];
    return $db['guest_carts']["$sid/" . field('boutique')];
}

/** The product of produit_id when the shop offers it. */
function shop_item(int $owner): array
{
    global $db;
    [$id, $quantity] = item_field();
    if (!in_array($id, $db['accounts'][$owner]['shop']['selection'], true)) fail(404, 'not_found', 'Ce produit n’est pas proposé par cette boutique.');
    return [$id, $quantity];
}

function do_guestshop(): never
{
    global $db, $sid;
    $owner = shop_field();
    $shop = $db['accounts'][$owner]['shop'];
    reply([
        'shop' => ['slug' => $shop['slug'], 'name' => $shop['name'], 'presentation' => $shop['presentation'],
            'level' => $db['accounts'][$owner]['niveau'], 'photo' => $shop['photo']],
        'products' => array_map(fn($id) => product_out(product($id)), $shop['selection']),
        'cart' => cart_out($db['guest_carts']["$sid/{$shop['slug']}"] ?? []),
        'modes' => modes_out(),
    ]);
}

function do_guest_cart_add(): never
{
    [$id, $quantity] = shop_item(shop_field());
    $items = &guest_cart();
    check_stock([$id => ($items[$id] ?? 0) + $quantity]);
    $items[$id] = ($items[$id] ?? 0) + $quantity;
    reply(cart_out($items));
}

function do_guest_cart_remove(): never
{
    shop_field();
    $items = &guest_cart();
    unset($items[id_field('produit_id')]);
    reply(cart_out($items));
}

function do_guest_cart_update(): never
{
    global $db;
    $owner = shop_field();
    $quantities = quantities_field();
    if (array_diff(array_keys($quantities), $db['accounts'][$owner]['shop']['selection'])) {
        fail(404, 'not_found', 'Ce produit n’est pas proposé par cette boutique.');
    }
    check_stock($quantities);
    $items = &guest_cart();
    $items = array_replace($items, $quantities);
    reply(cart_out($items));
}

/** A visitor quote: the product asked for (direct) or the items id:qty of the basket (panier). */
function do_guest_quote(): never
{
    global $db, $sid;
    $owner = shop_field();
    $context = field('context');
    if ($context === 'direct') {
        [$id, $quantity] = shop_item($owner);
        $items = [$id => $quantity];
    } elseif ($context === 'panier' && preg_match('/^[1-9][0-9]{0,9}:[1-9][0-9]{0,5}(,[1-9][0-9]{0,9}:[1-9][0-9]{0,5})*$/', field('items'))) {
        $items = [];
        foreach (explode(',', field('items')) as $pair) {
            [$id, $quantity] = array_map('intval', explode(':', $pair));
            if (!in_array($id, $db['accounts'][$owner]['shop']['selection'], true)) fail(404, 'not_found', 'Ce produit n’est pas proposé par cette boutique.');
            $items[$id] = ($items[$id] ?? 0) + $quantity;
        }
    } else {
        fail(400, 'invalid_field', 'Votre panier est vide.');
    }
    quote_reply($items, ['kind' => 'guest', 'owner' => $sid, 'shop' => field('boutique'), 'context' => $context], null);
}

/** Stores the visitor order to be paid by transfer; its reference, when given, awaits verification. */
function do_guest_pay(): never
{
    global $db, $sid;
    $quote = &quote_for(field('token'), 'guest', $sid);
    if ($quote['order'] !== 0) reply(['order_id' => $quote['order'], 'tracking' => $db['orders'][$quote['order']]['tracking'], 'replayed' => true]);
    if ($quote['shop'] !== field('boutique')) fail(400, 'quote_invalid', 'Ce devis n’est plus valable. Actualisez les frais.');
    shop_field();
    check_delivery(field('nom'));
    $number = digits(field('telephone_numero'));
    if (!preg_match('/^\+[0-9]{1,4}$/', field('telephone_indicatif')) || !preg_match('/^[0-9]{6,15}$/', $number)) {
        fail(400, 'invalid_field', 'Indiquez un numéro de 6 à 15 chiffres.');
    }
    if (field('email') !== '' && !email_ok(field('email'))) fail(400, 'invalid_field', 'Indiquez une adresse e-mail valide.');
    if (!mode_ok(id_field('mode_id'))) fail(400, 'invalid_field', 'Choisissez un moyen de paiement.');
    if (strlen(field('reference')) > 120) fail(400, 'invalid_field', 'La référence compte 120 caractères au plus.');
    check_stock($quote['items']);
    $tracking = bin2hex(random_bytes(32));
    $quote['order'] = order_create($quote, [
        'account' => 0, 'shop' => $quote['shop'], 'payment' => field('reference') === '' ? 'attente' : 'verification',
        'recipient' => field('nom'), 'phone' => field('telephone_indicatif') . ' ' . $number, 'email' => field('email'),
        'mode_id' => id_field('mode_id'), 'reference' => field('reference'), 'tracking' => $tracking,
    ]);
    if ($quote['context'] === 'panier') $db['guest_carts']["$sid/{$quote['shop']}"] = [];
    reply(['order_id' => $quote['order'], 'tracking' => $tracking, 'replayed' => false, 'message' => 'Commande enregistrée.']);
}

/** The visitor order of a tracking token, or a 404 refusal. */
function &tracked(): array
{
    global $db;
    foreach ($db['orders'] as $id => $order) {
        if ($order['tracking'] !== '' && hash_equals($order['tracking'], field('suivi'))) return $db['orders'][$id];
    }
    fail(404, 'not_found', 'Commande introuvable. Vérifiez votre code de suivi.');
}

function do_guesttracking(): never
{
    global $db;
    $o = tracked();
    $shop = $db['accounts'][shop_owner($o['shop'])]['shop'] ?? ['slug' => $o['shop'], 'name' => ''];
    $fields = ['id', 'status', 'payment', 'recipient', 'city', 'carrier', 'reference', 'refund_reference'];
    reply([
        'order' => array_intersect_key($o, array_flip($fields)) + ['date' => shown_date($o['date']), 'total' => money($o['total']),
            'subtotal' => money($o['subtotal']), 'shipping' => money($o['shipping'])],
        'shop' => ['slug' => $shop['slug'], 'name' => $shop['name']],
        'lines' => array_map(fn($l) => ['title' => $l['title'], 'quantity' => $l['quantity'], 'price' => money($l['price'])], $o['lines']),
        'modes' => modes_out(),
    ]);
}

/** The payment reference of a visitor order still waiting for one. */
function do_guest_payment(): never
{
    $order = &tracked();
    if (!in_array($order['payment'], ['attente', 'expire'], true)) {
        fail(409, 'payment_locked', 'Le paiement de cette commande est déjà enregistré.');
    }
    if (!mode_ok(id_field('mode_id'))) fail(400, 'invalid_field', 'Choisissez un moyen de paiement.');
    if (field('reference') === '' || strlen(field('reference')) > 120) fail(400, 'invalid_field', 'Indiquez votre référence complète.');
    $order['mode_id'] = id_field('mode_id');
    $order['reference'] = field('reference');
    $order['payment'] = 'verification';
    reply(['payment' => $order['payment']]);
}
