package net.norvotra.android.work;

/**
 * タブに並べるカテゴリ（BundleWork.initCategory が作る）
 */
public class Category {
    /** Tab position, also the key of BundleWork.categoriesNo and the pager position. */
    private int slugNo;
    private String slug;
    private String name;
    /** Drawable id named after the slug, 0 when there is none. */
    private int resource;

    public int getSlugNo() {
        return slugNo;
    }

    public void setSlugNo(int slugNo) {
        this.slugNo = slugNo;
    }

    public String getSlug() {
        return slug;
    }

    public void setSlug(String slug) {
        this.slug = slug;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setResource(int resource) {
        this.resource = resource;
    }
}
