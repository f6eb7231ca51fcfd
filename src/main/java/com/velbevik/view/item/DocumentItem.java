package com.velbevik.view.item;

import java.io.Serializable;

/**
 * A voyage document: its title, kind (1 picture, 2 and 4 text, 3 pdf, others web), the file it is
 * saved as and the url it comes from.
 */
public final class DocumentItem implements Serializable {
    public String title;
    public int type;
    public String fileName;
    public String url;
    public String path;
}
