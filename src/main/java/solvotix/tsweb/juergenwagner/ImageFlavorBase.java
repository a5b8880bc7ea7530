package solvotix.tsweb.juergenwagner;

import java.awt.Image;
import java.awt.datatransfer.DataFlavor;

public class ImageFlavorBase {

    // creates an image data flavor when the class is initialized
    static {
        // Runs once, when a subclass such as RegexUtil is first initialized.
        new DataFlavor(Image.class, "image/x-java-image");
    }

}
