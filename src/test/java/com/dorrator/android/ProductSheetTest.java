/*
 * Opens a product sheet and checks its details, its photo gallery, its quantity control and the
 * purchase action. The test reaches the gallery dots through the view tree, moves to the next
 * photo with a key press in the full-screen gallery, and checks that the sheet shows that photo
 * once the gallery closes.
 */
package com.dorrator.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;

import java.util.List;

import org.junit.Test;

/** The product sheet, its gallery, quantity and purchase actions. */
public class ProductSheetTest extends AppHarness {
    @Test
    public void sheetShowsGalleryDetailsAndQuantityThenBuys() {
        start();
        tap("Boutique");
        tap("Boubou brodé homme");
        waitForText("Spécifications");
        // The sheet opens on photo 1 of 3 with the price, the stock of 7 and the delivery fees.
        assertTrue(shows("1 / 3") && shows("35\u202f000 FCFA") && shows("Stock disponible : 7") && shows("7 disponibles"));
        assertTrue(shows("• Coton") && shows("Au Niger : 1 000 FCFA\nInternational : 4 000 FCFA"));
        View photo = find("Boubou brodé homme, photo 1 sur 3, ouvrir en plein écran");
        // The photo sits three levels under the gallery block, whose third child is the scroll
        // view holding one dot per photo.
        ViewGroup visual = (ViewGroup) photo.getParent().getParent().getParent();
        HorizontalScrollView dots = (HorizontalScrollView) visual.getChildAt(2);
        assertEquals(3, ((ViewGroup) dots.getChildAt(0)).getChildCount());

        tap("Boubou brodé homme, photo 1 sur 3, ouvrir en plein écran");
        assertNotNull(find("Fermer la galerie"));
        List<View> roots = roots();
        // The full-screen gallery is the newest window root, so the right key goes to it and moves
        // to photo 2.
        roots.get(roots.size() - 1).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        idle();
        tap("Fermer la galerie");
        // Closing the gallery leaves the sheet on the photo it reached, 2 / 3.
        assertTrue(shows("2 / 3"));

        tap("Augmenter la quantité");
        tap("Augmenter la quantité");
        tap("Diminuer la quantité");
        // Two increases and one decrease from 1 leave 2.
        assertEquals("2", field("Quantité du produit").getText().toString());
        tap("Acheter maintenant");
        waitForText("Sous-total estimé");
        // Buying goes to checkout with 2 × 35 000 = 70 000 FCFA and leaves the sheet.
        assertTrue(shows("Boubou brodé homme") && shows("70\u202f000 FCFA"));
        assertFalse(shows("Spécifications"));
    }
}
