/*
 * Maintains a search-index table of SearchDefinition rows, one per contact and keyed by
 * f_contact_id, and queries it with LIKE patterns. add and update flatten a Contact into
 * lower-cased text columns through fillColumns. search joins one LIKE per keyword with AND,
 * excludes the given contact ids, applies WhereHelper's default filter, and returns a page ordered
 * by name acronym. The writing methods are synchronized on the instance, so add, update and delete
 * do not interleave with each other.
 */
package com.garsadex.pocket.roster.db;

import com.garsadex.pocket.utils.AndroidUtils;
import android.annotation.SuppressLint;
import android.text.TextUtils;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.garsadex.pocket.ServerClock;
import com.garsadex.pocket.db.DaoProvider;
import com.garsadex.pocket.common.DatabaseQuery;
import com.garsadex.pocket.common.dao.WhereHelper;
import com.garsadex.pocket.log.AppLogger;
import com.garsadex.pocket.roster.pojo.Contact;
import com.garsadex.pocket.roster.pojo.PhoneType;
import com.garsadex.pocket.roster.pojo.SearchDataType;
import com.garsadex.pocket.roster.pojo.SearchDefinition;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * 负责具体的搜索逻辑
 * 
 */
@SuppressLint("DefaultLocale")
public class ContactSearchImpl implements ContactSearch {

    /**
     * key names the column to match, and every keyword must occur in it. For example, keywords
     * "Ann" and "E7" produce "%ann%" AND "%e7%" on that column. Keywords are lower-cased to match
     * the lower-cased stored columns. The result is never null.
     */
    @Override
    public List<SearchDefinition> search(String key, long offset, long limit, Set<Long> filterContactSet, String... originKeywords) throws SQLException {
        // Only an explicitly passed null array reaches this branch, and it yields an empty list
        // instead of throwing.
        if (originKeywords == null) {
            AppLogger.log("error", "search key is null");
            return new ArrayList<SearchDefinition>();
        } else {
            Dao<SearchDefinition, Integer> searchDao = DaoProvider.getDao(SearchDefinition.class);
            QueryBuilder<SearchDefinition, Integer> qb = searchDao.queryBuilder();
            Where<SearchDefinition, Integer> _where = qb.where();
            if (originKeywords.length == 1) {
                WhereHelper.addLike(_where, key, "%" + originKeywords[0].toLowerCase(Locale.US) + "%");
            } else {
                for (int i = 0; i < originKeywords.length; ++i) {
                    WhereHelper.addLike(_where, key, "%" + originKeywords[i].toLowerCase(Locale.US) + "%");
                    if (i < originKeywords.length - 1) {
                        _where.and();
                    }
                }
            }

            // filter contact set
            if (filterContactSet != null && filterContactSet.size() > 0) {
                // This and() joins the id exclusion to the keyword clauses already on the where.
                _where.and();
                _where.notIn("f_contact_id", filterContactSet);
            }

            WhereHelper.applyDefaultFilter(_where);
            qb.offset(offset);
            qb.limit(limit);
            qb.orderBy("name_acronym", true);
            List<SearchDefinition> searchList = qb.query();
            if (searchList == null) {// DO NOT return null
                searchList = new ArrayList<SearchDefinition>();
            }
            return searchList;
        }
    }

    @Override
    public synchronized int add(Contact contact) throws SQLException {
        Dao<SearchDefinition, Integer> searchDao = DaoProvider.getDao(SearchDefinition.class);
        SearchDefinition sd = new SearchDefinition();
        sd.contact = contact;
        fillColumns(contact, sd);
        sd.dataType = SearchDataType.CONTACT;
        sd.clientId = AndroidUtils.getClientDevTypeOrdinal();
        // The stored row's generated id is what add returns.
        sd = searchDao.createIfNotExists(sd);
        return sd.id;
    }

    /**
     * Column 1 is name, spell, acronym, employee id and each phone value, each followed by a
     * space, with empty fields left as just the space. For example, name "Ann", spell "ann",
     * acronym "A" and employee id "E7" give "ann ann a e7 ". Column 2 holds post and department,
     * and column 3 holds the address.
     */
    private void fillColumns(Contact cc, SearchDefinition sd) {
        String column1 = new StringBuilder(TextUtils.isEmpty(cc.name) ? "" : cc.name).append(" ")
                .append(TextUtils.isEmpty(cc.spell) ? "" : cc.spell).append(" ")
                .append(TextUtils.isEmpty(cc.nameAcronym) ? "" : cc.nameAcronym).append(" ")
                .append(TextUtils.isEmpty(cc.employeeId) ? "" : cc.employeeId).append(" ").toString();
        if (cc.contactBlob != null && cc.contactBlob.phoneTypeList != null) {
            for (PhoneType pt : cc.contactBlob.phoneTypeList) {
                column1 = column1 + pt.value + " ";
            }
        }
        // Locale.US keeps the lower-casing independent of the device language.
        column1 = column1.toLowerCase(Locale.US);
        sd.column1 = column1;

        String column2 = new StringBuilder(TextUtils.isEmpty(cc.post) ? "" : cc.post).append(" ").toString();
        column2 = column2 + new StringBuilder(TextUtils.isEmpty(cc.department) ? "" : cc.department)
                .append(" ").toString();
        column2 = column2.toLowerCase(Locale.US);
        sd.column2 = column2;

        String column3 = new StringBuilder(TextUtils.isEmpty(cc.address) ? "" : cc.address).append(" ").toString();
        column3 = column3.toLowerCase(Locale.US);
        sd.column3 = column3;

        // The acronym is not lower-cased. search orders its results by this value.
        String column4 = new StringBuilder(TextUtils.isEmpty(cc.nameAcronym) ? "" : cc.nameAcronym).append("").toString();
        sd.nameAcronym = column4;
    }

    @Override
    public synchronized int deleteByContactId(long contactId) throws SQLException {
        // Returns 1 when no row exists. Otherwise it returns the number of rows the builder
        // deleted, limited by the same default filter.
        SearchDefinition sd = findByContactId(contactId);
        if (sd == null) {
            return 1;
        } else {
            Dao<SearchDefinition, Integer> searchDao = DaoProvider.getDao(SearchDefinition.class);
            DeleteBuilder<SearchDefinition, Integer> builder = searchDao.deleteBuilder();
            // build where
            Where<SearchDefinition, Integer> where = builder.where();
            where.eq("f_contact_id", contactId);
            WhereHelper.applyDefaultFilter(where);
            return builder.delete();
        }

    }

    private SearchDefinition findByContactId(long contactId) throws SQLException {
        Dao<SearchDefinition, Integer> searchDao = DaoProvider.getDao(SearchDefinition.class);
        QueryBuilder<SearchDefinition, Integer> builder = searchDao.queryBuilder();
        Where where = builder.where().eq("f_contact_id", contactId);
        WhereHelper.applyDefaultFilter(where);
        return DatabaseQuery.queryForFirst(builder);
    }

    @Override
    public synchronized int update(Contact cc) throws SQLException {
        Dao<SearchDefinition, Integer> searchDao = DaoProvider.getDao(SearchDefinition.class);
        QueryBuilder<SearchDefinition, Integer> builder = searchDao.queryBuilder();
        // The lookup uses serverId as the contact key. With no row found, update falls back to
        // add, so it also inserts.
        builder.where().eq("f_contact_id", cc.serverId);
        SearchDefinition sd = DatabaseQuery.queryForFirst(builder);
        if (sd == null) {
            return add(cc);
        }
        fillColumns(cc, sd);
        // The client device type is written again on each update, along with the refreshed text
        // columns.
        sd.clientId = AndroidUtils.getClientDevTypeOrdinal();
        return searchDao.update(sd);
    }

}
