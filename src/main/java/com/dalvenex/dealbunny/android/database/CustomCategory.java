/*
 * Adapts category JSON whose numeric values arrive as strings onto Category's typed fields. The
 * setters for cat_ID, category_parent, parent, category_count and count parse their text and store
 * the result in the parent class, and the matching getters read it back from there. All other keys
 * are kept as plain strings in this class.
 */
package com.dalvenex.dealbunny.android.database;

public class CustomCategory extends Category
{

    private String parent;

    private String count;

    private String cat_ID;

    private String category_count;

    private String category_description;

    private String category_nicename;

    private String category_parent;

    private String description;

    private String name;

    private String slug;

    private String taxonomy;

    private String term_group;

    private String term_id;

    private String term_taxonomy_id;

    /**
     * Unboxes the inherited Integer, so cat_parent must already be set; a null value throws
     * NullPointerException here. getCategory_count, getCount and getParent follow the same rule.
     */
    public int getCategory_parent ()
    {
        return super.getCat_parent();
    }

    public void setCategory_parent (String category_parent)
    {
        // Integer.parseInt rejects null, blank or non-numeric text with a NumberFormatException
        // that nothing here catches, so a bad value ends the call. A valid value such as "7"
        // stores 7.
        super.setCat_parent(Integer.parseInt(category_parent));
    }

    public int getCategory_count ()
    {
        return super.getCat_count();
    }

    public void setCategory_count (String category_count)
    {
        // setCategory_count and setCount both write cat_count, so when the input carries both
        // keys, the one set last wins. The same holds for setCategory_parent and setParent on
        // cat_parent.
        super.setCat_count( Integer.parseInt(category_count));
    }

    public int getCount ()
    {
        return super.getCat_count();
    }

    public void setCount (String count)
    {
        super.setCat_count(Integer.parseInt(count));
    }

    public Long getCat_ID ()
    {
        return super.getId();
    }

    public void setCat_ID (String cat_ID)
    {
        // Parses the text into a Long for the inherited id, so "15" becomes 15L. That id is also
        // the key CategoryDao uses.
        super.setId(Long.parseLong(cat_ID));
    }

    public String getTerm_id ()
    {
        return term_id;
    }

    public void setTerm_id (String term_id)
    {
        this.term_id = term_id;
    }

    public int getParent ()
    {
        return super.getCat_parent();
    }

    public void setParent (String parent)
    {
        super.setCat_parent( Integer.parseInt(parent));
    }

    public String getCategory_description ()
    {
        return category_description;
    }

    public void setCategory_description (String category_description)
    {
        this.category_description = category_description;
    }

    public String getTerm_taxonomy_id ()
    {
        return term_taxonomy_id;
    }

    public void setTerm_taxonomy_id (String term_taxonomy_id)
    {
        this.term_taxonomy_id = term_taxonomy_id;
    }

    public String getDescription ()
    {
        return description;
    }

    public void setDescription (String description)
    {
        this.description = description;
    }

    public String getName ()
    {
        return name;
    }

    public void setName (String name)
    {
        this.name = name;
    }

    public String getCategory_nicename ()
    {
        return category_nicename;
    }

    public void setCategory_nicename (String category_nicename)
    {
        this.category_nicename = category_nicename;
    }

    public String getSlug ()
    {
        return slug;
    }

    public void setSlug (String slug)
    {
        this.slug = slug;
    }

    public String getTaxonomy ()
    {
        return taxonomy;
    }

    public void setTaxonomy (String taxonomy)
    {
        this.taxonomy = taxonomy;
    }

    public String getTerm_group ()
    {
        return term_group;
    }

    public void setTerm_group (String term_group)
    {
        this.term_group = term_group;
    }

}
