<?php
/*
 * Stands in for the site's backend: the seed data written to a fresh state folder. Every seed
 * account signs in with the password "motdepasse".
 */

function seed_state(): array
{
    global $db;
    $db = [
        'next_account' => 6,
        'next_order' => 1011,
        'sessions' => [],
        'devices' => [],
        'quotes' => [],
        'carts' => [],
        'guest_carts' => [],
        'merged' => [],
        'operations' => [],
        'fees' => [
            // Base shipping fee per category and destination type, in cents; null: on estimate.
            'Téléphones' => ['nationale' => 150000, 'internationale' => 600000],
            'Informatique' => ['nationale' => 250000, 'internationale' => 900000],
            'Maison' => ['nationale' => 300000, 'internationale' => null],
            'Mode' => ['nationale' => 100000, 'internationale' => 400000],
            'Beauté' => ['nationale' => 100000, 'internationale' => 350000],
        ],
        'cities' => [
            ['name' => 'Niamey', 'type' => 'nationale', 'meta' => []],
            ['name' => 'Maradi', 'type' => 'nationale', 'meta' => ['Région de Maradi', 'Niger']],
            ['name' => 'Zinder', 'type' => 'nationale', 'meta' => ['Région de Zinder', 'Niger']],
            ['name' => 'Tahoua', 'type' => 'nationale', 'meta' => []],
            ['name' => 'Agadez', 'type' => 'nationale', 'meta' => []],
            ['name' => 'Abidjan', 'type' => 'internationale', 'meta' => ['Côte d’Ivoire', 'International']],
            ['name' => 'Cotonou', 'type' => 'internationale', 'meta' => ['Bénin', 'International']],
            ['name' => 'Paris', 'type' => 'internationale', 'meta' => ['France', 'International']],
        ],
        'carriers' => ['Sahel Express', 'Ténéré Logistique', 'Poste Express International'],
        'modes' => [
            ['id' => 1, 'name' => 'Mobile Money Sahel', 'logo' => 'images/modes/mobile-sahel.png', 'account' => '+227 96 00 00 01',
                'instructions' => 'Envoyez le montant exact, puis notez la référence de la transaction.'],
            ['id' => 2, 'name' => 'Portefeuille Flash', 'logo' => 'images/modes/flash.png', 'account' => '+227 97 00 00 02',
                'instructions' => 'Payez depuis l’application Flash et gardez le numéro de reçu.'],
            ['id' => 3, 'name' => 'Virement bancaire', 'logo' => 'images/modes/banque.png', 'account' => 'NE01 0001 0000 1234 5678 9012',
                'instructions' => 'Indiquez votre nom dans le libellé du virement ; la validation prend jusqu’à 48 h.'],
        ],
        'levels' => [
            ['id' => 1, 'name' => 'Partenaire Bronze', 'price' => 500000, 'capacity' => 5,
                'features' => ['Boutique partenaire publique', 'Commission de 10 % sur vos ventes']],
            ['id' => 2, 'name' => 'Partenaire Argent', 'price' => 1500000, 'capacity' => 10,
                'features' => ['Vitrine élargie', 'Suivi des commandes clients']],
            ['id' => 3, 'name' => 'Partenaire Or', 'price' => 4000000, 'capacity' => 20,
                'features' => ['Mise en avant dans les recherches']],
            ['id' => 4, 'name' => 'Partenaire Platine', 'price' => 10000000, 'capacity' => 50,
                'features' => ['Accompagnement personnalisé']],
            ['id' => 5, 'name' => 'Partenaire Diamant', 'price' => 25000000, 'capacity' => 100,
                'features' => ['Catalogue complet en vitrine', 'Priorité de livraison']],
        ],
    ];
    $products = [
        [1, 'Téléphones', 'Smartphone Atlas 6,5 pouces', 8900000, 14, false, 3, 'Grand écran, double SIM, 128 Go.',
            "Un smartphone endurant pour tous les jours.\n- Écran 6,5 pouces\n- Batterie 5000 mAh\n- *Double SIM*"],
        [2, 'Téléphones', 'Écouteurs sans fil Brio', 1250000, 40, true, 2, 'Son clair et boîtier de charge.',
            "Jusqu’à 20 h d’écoute avec le boîtier.\n- Bluetooth 5.3\n- Micro intégré"],
        [3, 'Téléphones', 'Chargeur rapide 30 W', 650000, 0, false, 1, 'Charge rapide USB-C.',
            'Compatible avec la plupart des téléphones récents. _Câble non fourni._'],
        [4, 'Informatique', 'Ordinateur portable Kora 14', 32500000, 5, false, 3, 'Léger, 16 Go de mémoire, SSD 512 Go.',
            "Pour le travail et les études.\n- Écran 14 pouces\n- 16 Go de mémoire\n- SSD 512 Go"],
        [5, 'Informatique', 'Clé USB 64 Go', 450000, 120, false, 1, 'Rapide et compacte.', 'Clé USB 3.2 avec capuchon.'],
        [6, 'Informatique', 'Souris ergonomique', 800000, 25, false, 2, 'Confort toute la journée.',
            "Souris sans fil silencieuse.\n- Pile fournie\n- Portée 10 m"],
        [7, 'Maison', 'Ventilateur sur pied', 2750000, 9, false, 2, 'Trois vitesses, tête orientable.',
            'Ventilateur silencieux de 45 cm, hauteur réglable.'],
        [8, 'Maison', 'Bouilloire électrique 1,7 L', 1400000, 18, false, 1, 'Inox, arrêt automatique.',
            'Chauffe 1,7 L d’eau en quelques minutes. *Arrêt automatique* à ébullition.'],
        [9, 'Mode', 'Boubou brodé homme', 3500000, 7, false, 3, 'Coton léger, broderie main.',
            "Boubou trois pièces brodé à la main.\n- Coton\n- Tailles M à XXL"],
        [10, 'Mode', 'Sac en cuir tressé', 2200000, 11, false, 2, 'Cuir tressé artisanal.', 'Sac à main en cuir tressé, doublure en tissu.'],
        [11, 'Beauté', 'Beurre de karité pur 250 g', 350000, 60, true, 1, 'Karité brut non raffiné.',
            'Beurre de karité pur, pour la peau et les cheveux.'],
        [12, 'Beauté', 'Parfum Oasis 100 ml', 1850000, 16, false, 2, 'Notes boisées et florales.', 'Eau de parfum de 100 ml, flacon en verre.'],
    ];
    foreach ($products as $index => [$id, $category, $title, $price, $stock, $free, $photos, $summary, $description]) {
        $db['products'][$id] = [
            'id' => $id, 'title' => $title, 'category' => $category, 'price' => $price, 'stock' => $stock, 'gratuit' => $free,
            'summary' => $summary, 'description' => $description,
            'images' => array_map(fn($n) => "images/produits/$id-$n.png", range(1, $photos)),
            'created' => date('Y-m-d H:i:s', strtotime('2025-09-01') + $index * 86400 * 7),
        ];
    }
    $hash = password_hash('motdepasse', PASSWORD_DEFAULT);
    $account = fn($name, $email, $phone, $level, $balance, $sponsor, $created, $shop = null) => [
        'nom' => $name, 'email' => $email, 'telephone' => $phone, 'hash' => $hash, 'niveau' => $level,
        'solde' => $balance, 'parrain' => $sponsor, 'active' => true, 'created' => $created, 'photo' => '',
        'shop' => $shop, 'activation' => null, 'reset' => null, 'email_change' => null,
    ];
    $db['accounts'] = [
        1 => $account('Ibrahim Maïga', 'partenaire@exemple.ne', '+227 90000001', 2, 25000000, 0, '2025-01-10 09:00:00', [
            'slug' => 'boutique-ibrahim', 'name' => 'La boutique d’Ibrahim', 'active' => true,
            'presentation' => 'Téléphonie, mode et beauté, livrées partout au Niger.',
            'photo' => 'images/boutiques/boutique-ibrahim.png', 'selection' => [1, 2, 6, 9, 11, 12],
        ]),
        2 => $account('Awa Diallo', 'membre@exemple.ne', '+227 90000002', 1, 12500000, 1, '2025-03-02 10:30:00', [
            'slug' => 'awa-style', 'name' => 'Awa Style', 'active' => true, 'presentation' => 'Sacs et parfums choisis avec soin.',
            'photo' => 'images/boutiques/awa-style.png', 'selection' => [10, 12],
        ]),
        3 => $account('Moussa Abdou', 'moussa@exemple.ne', '+227 90000003', 0, 500000, 2, '2025-05-14 16:45:00'),
        4 => $account('Fatima Sani', 'fatima@exemple.ne', '+227 90000004', 0, 0, 1, '2025-06-20 08:15:00'),
        5 => $account('Issa Garba', 'issa@exemple.ne', '+227 90000005', 0, 0, 2, '2025-12-01 18:00:00'),
    ];
    $db['accounts'][5]['active'] = false;
    // Member orders of Awa, then visitor orders placed in the partner shops.
    $orders = [
        [1001, 2, null, '2025-10-02 11:20:00', 'livre', 'paye', [2 => 1, 11 => 2], 'Niamey'],
        [1002, 2, null, '2025-10-20 15:05:00', 'annule', 'rembourse', [7 => 1], 'Maradi'],
        [1003, 2, null, '2025-11-05 09:40:00', 'expedie', 'paye', [9 => 1], 'Zinder'],
        [1004, 2, null, '2025-11-18 17:10:00', 'livre', 'paye', [5 => 3], 'Niamey'],
        [1005, 2, null, '2025-12-01 12:00:00', 'en_cours', 'paye', [6 => 1], 'Niamey'],
        [1006, 2, null, '2025-12-10 08:30:00', 'en_cours', 'paye', [12 => 1], 'Abidjan'],
        [1007, 0, 'boutique-ibrahim', '2025-11-22 14:00:00', 'livre', 'paye', [9 => 1, 2 => 1], 'Niamey'],
        [1008, 0, 'boutique-ibrahim', '2025-12-08 19:25:00', 'en_cours', 'verification', [12 => 2], 'Tahoua'],
        [1009, 0, 'awa-style', '2025-12-09 10:10:00', 'livre', 'paye', [10 => 1], 'Niamey'],
        [1010, 0, 'boutique-ibrahim', '2025-12-12 07:50:00', 'en_cours', 'attente', [1 => 1], 'Agadez'],
    ];
    $guests = ['Halima Souley', 'Oumarou Hamani', 'Aïchatou Bako', 'Sani Idrissa'];
    foreach ($orders as $index => [$id, $owner, $shop, $date, $status, $payment, $items, $city]) {
        $place = array_values(array_filter($db['cities'], fn($c) => $c['name'] === $city))[0];
        $guest = $guests[max(0, $index - 6)];
        $db['orders'][$id] = [
            'id' => $id, 'account' => $owner, 'shop' => $shop, 'date' => $date, 'status' => $status, 'payment' => $payment,
            'lines' => array_map(fn($pid, $q) => ['product_id' => $pid, 'title' => $db['products'][$pid]['title'],
                'image' => $db['products'][$pid]['images'][0], 'price' => $db['products'][$pid]['price'], 'quantity' => $q], array_keys($items), $items),
            'city' => $city, 'carrier' => $db['carriers'][$index % 2],
            'recipient' => $owner ? $db['accounts'][$owner]['nom'] : $guest,
            'phone' => $owner ? $db['accounts'][$owner]['telephone'] : '+227 9300000' . $index,
            'email' => '', 'mode_id' => $owner ? 0 : 1,
            'reference' => $payment === 'attente' ? '' : 'REF-' . $id,
            'refund_reference' => $payment === 'rembourse' ? 'RMB-' . $id : '',
            'tracking' => $owner ? '' : hash('sha256', "suivi-$id"),
        ] + array_diff_key(quote_amounts($items, $place), ['groups' => 0]);
    }
    return $db;
}
