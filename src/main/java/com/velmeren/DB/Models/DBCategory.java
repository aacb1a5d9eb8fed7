/*
 * Holds product categories that form a tree through parentCategoryId. Queries walk up to the root,
 * list active non-deleted children or top-level categories, and fetch advertisements linked by
 * category code. Before saving a category that already has an id, it rewrites the stored
 * categoryPath of product services in that category or below it, so their paths follow its current
 * chain to the root. Parents are loaded one query per level, so building the path, finding the
 * top-level category and toString each cost one query per ancestor.
 */
package com.velmeren.DB.Models;

import android.text.TextUtils;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;
import com.activeandroid.query.Update;
import com.velmeren.isskit.DB.SyncableEntity;

import java.sql.Date;
import java.util.ArrayList;
import java.util.List;

@Table(name = "DBCategory", id = "_id")
public class DBCategory extends SyncableEntity {
    @Column
    public Integer companyId;
    @Column(index = true)
    public Integer parentCategoryId;
    @Column
    public String name;
    @Column
    public Date createdDate;
    @Column
    public String by;
    @Column
    public String categoryCode;
    @Column
    public String imageUrl;
    @Column
    public Integer displayOrder;
    @Column
    public Integer buttonColor;
    @Column
    public boolean isActive;
    @Column
    public boolean isImageChanged;
    @Column
    public boolean availableOnline;

    /**
     * Wraps each id from this category upward in slashes, so id 5 under 3 under 1 gives
     * "/5//3//1/". The walk stops at a null parent id or a parent id with no matching row.
     */
    public String getPathToRootCategory() {
        StringBuilder builder = new StringBuilder(String.format("/%s/", this.id));

        DBCategory category = this.getParentCategory();
        while (category != null) {
            builder.append(String.format("/%s/", category.id));
            category = category.getParentCategory();
        }

        return builder.toString();
    }

    /**
     * Looks up the parent by its id column without filtering deleted or inactive rows, and returns
     * null when there is no parent id or no matching row.
     */
    private DBCategory getParentCategory() {
        if (parentCategoryId == null) {
            return null;
        }

        return new Select().from(DBCategory.class).where("id == ?", parentCategoryId).executeSingle();
    }

    /**
     * A category without an id has no children. Only active, non-deleted children are counted,
     * matching getChildCategories.
     */
    public int getChildCategoriesCount() {
        if (this.id == null) {
            return 0;
        }

        return new Select().from(DBCategory.class)
                .where("parentCategoryId == ?", this.id)
                .and("isDeleted = 0 AND isActive = 1")
                .count();
    }

    public List<DBCategory> getChildCategories() {
        if (this.id == null) {
            return new ArrayList<>();
        }

        return new Select().from(DBCategory.class)
                .where("parentCategoryId == ?", this.id)
                .and("isDeleted = 0 AND isActive = 1")
                .execute();
    }

    /**
     * Climbs until the parent id is null or 0, the same top-level test used by
     * getTopLevelCategories. It returns this when the category is already top level, and null if a
     * parent row along the way is missing.
     */
    public DBCategory getTopLevelCategory() {
        Integer parentId = this.parentCategoryId;
        DBCategory currentCategory = this;

        while (parentId != null && parentId != 0) {
            currentCategory = currentCategory.getParentCategory();
            parentId = currentCategory == null ? null : currentCategory.parentCategoryId;
        }

        return currentCategory;
    }

    /**
     * A NULL or 0 parent id both count as top level, and results are sorted by displayOrder.
     */
    public static List<DBCategory> getTopLevelCategories() {
        return new Select().from(DBCategory.class)
                .where("(parentCategoryId IS NULL OR parentCategoryId == 0)")
                .and("isDeleted = 0 AND isActive = 1")
                .orderBy("displayOrder")
                .execute();
    }

    /**
     * The left join keeps ads with no mapping row, whose map columns are then null, as well as ads
     * whose mapping has an empty category code. Only advertisementType 1 is read here and in
     * getAds.
     */
    public static List<DBAdvertisements> getUncategorizedAds() {
        return new Select()
                .from(DBAdvertisements.class)
                .leftJoin(DBAdvertisementCategoryMap.class)
                .on("DBAdvertisements.id == DBAdvertisementCategoryMap.advertisementId")
                .where("DBAdvertisements.isDeleted = 0 AND DBAdvertisements.isActive = 1 AND DBAdvertisements.advertisementType = 1")
                .and("(DBAdvertisementCategoryMap.isDeleted IS NULL OR DBAdvertisementCategoryMap.isDeleted = 0)")
                .and("(DBAdvertisementCategoryMap.categoryCode IS NULL OR length(DBAdvertisementCategoryMap.categoryCode) = 0)")
                .orderBy("DBAdvertisements.createdDate DESC")
                .execute();
    }

    public List<DBAdvertisements> getAds() {
        // Returns null rather than an empty list when the category has no code, so callers must
        // check for null.
        if (TextUtils.isEmpty(this.categoryCode)) {
            return null;
        }

        return new Select()
                .from(DBAdvertisements.class)
                .innerJoin(DBAdvertisementCategoryMap.class)
                .on("DBAdvertisements.id == DBAdvertisementCategoryMap.advertisementId")
                .where("DBAdvertisementCategoryMap.categoryCode = ?", categoryCode)
                .and("DBAdvertisementCategoryMap.isDeleted = 0")
                .and("DBAdvertisements.isDeleted = 0 AND DBAdvertisements.isActive = 1 AND DBAdvertisements.advertisementType = 1")
                .orderBy("DBAdvertisementCategoryMap.categoryCode DESC, DBAdvertisements.createdDate DESC")
                .execute();
    }

    @Override
    public boolean saveWithoutRelations() {
        // Runs only for rows that already have an id, so a first save skips rewriting paths.
        if (this.getId() != null) {
            // Update path to root category for related product services
            String pathToRoot = getPathToRootCategory();
            // For category 3 with root path "/3//1/", its own products get exactly that path. A
            // nested path "/9//3//7/" keeps the part before "/3/", which is "/9/", and appends the
            // new root path, giving "/9//3//1/". The where clause matches the category itself or
            // any path that contains "/3/".
            new Update(DBProductService.class)
                    .set("categoryPath = CASE WHEN categoryId = ? THEN ? ELSE substr(categoryPath, 1, instr(categoryPath, ?) - 1) || ? END",
                            this.id, pathToRoot, "/" + this.id + "/", pathToRoot)
                    .where(String.format("categoryId = %s OR categoryPath LIKE '%%/%s/%%'", this.id, this.id))
                    .execute();
        }

        return super.saveWithoutRelations();
    }
    
    @Override
    public String toString() {
        // Adds only the direct parent, giving "Parent >> Child", and costs one query.
        DBCategory parent = getParentCategory();
        return (parent != null ? parent.name + " >> " : "") + this.name;
    }

    @Override
    public boolean equals(Object other) {
        // Lets a category match a DBDiscountAppliedToCategories record that has the same
        // categoryId, while all other types use the inherited equality.
        if (other instanceof DBDiscountAppliedToCategories) {
            return ((DBDiscountAppliedToCategories) other).categoryId.equals(this.id);
        }

        return super.equals(other);
    }
}
