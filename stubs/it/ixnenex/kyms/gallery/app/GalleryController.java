// Stands in for the absent GL gallery engine's mode controller; the non-GL viewer has a single mode.
package it.ixnenex.kyms.gallery.app;

public class GalleryController {
}
