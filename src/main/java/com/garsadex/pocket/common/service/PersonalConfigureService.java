/*
 * Static facade over PersonalConfigureDao.INSTANCE for personal configuration rows, each looked up
 * by a ConfigureModule and an option string. The save methods build a new PersonalConfigure and
 * pass it to the DAO together with its module. Reads and counts pass straight through.
 * getList(modules), getVersion and delete catch SQLException and fall back, while save, get,
 * getList(module) and count leave error handling to the DAO or the caller.
 */
package com.garsadex.pocket.common.service;

import com.garsadex.pocket.common.dao.PersonalConfigureDao;
import com.garsadex.pocket.common.pojo.ConfigureModule;
import com.garsadex.pocket.common.pojo.PersonalConfigure;
import com.garsadex.pocket.log.AppLogger;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class PersonalConfigureService {
    /**
     * Returns -1 for a null module without touching the database; otherwise it returns the DAO's
     * result. The version is left at PersonalConfigure's default.
     */
    public static long save(ConfigureModule module, String json, String option) throws SQLException {
        if (module == null) {
            return -1;
        } else {
            PersonalConfigure config = new PersonalConfigure();
            config.configureModule = module;
            config.configureJson = json;
            config.configureOption = option;
            return PersonalConfigureDao.INSTANCE.save(config, module);
        }
    }

    /**
     * ConfigureCacheModel saves through this overload and passes -1 when no version is known.
     */
    public static long save(ConfigureModule module, String json, String option, int version) throws SQLException {
        if (module == null) {
            return -1;
        } else {
            PersonalConfigure config = new PersonalConfigure();
            config.configureModule = module;
            config.configureJson = json;
            config.configureOption = option;
            config.version = version;
            return PersonalConfigureDao.INSTANCE.save(config, module);
        }
    }

    /**
     * Unlike the other save methods, this one has no null-module check, sets no option or version,
     * and discards the DAO's return value.
     */
    public static void save(ConfigureModule module, String data) throws SQLException {
        PersonalConfigure config = new PersonalConfigure();
        config.configureModule = module;
        config.configureJson = data;
        PersonalConfigureDao.INSTANCE.save(config, module);
    }

    public static PersonalConfigure get(ConfigureModule module, String option) {
        return PersonalConfigureDao.INSTANCE.query(module, option);
    }

    public static List<PersonalConfigure> getList(ConfigureModule module) {
        return PersonalConfigureDao.INSTANCE.queryList(module);
    }

    public static List<PersonalConfigure> getList(List<ConfigureModule> modules) {
        List<PersonalConfigure> list;
        try {
            // A query failure is logged and yields an empty list, so callers cannot tell an error
            // from having no rows.
            list = PersonalConfigureDao.INSTANCE.queryListForList(modules);
        } catch (SQLException e) {
            AppLogger.error("PersonalConfigureImpl.dao.queryListForList(modules), modules=" + modules, e);
            list = new ArrayList<PersonalConfigure>();
        }
        return list;
    }

    public static int count(ConfigureModule module, String option) throws SQLException {
        return PersonalConfigureDao.INSTANCE.count(module, option);
    }

    /**
     * Returns -1 on a database error. configure must not be null, because its id is read before
     * the try can help.
     */
    public static int getVersion(PersonalConfigure configure) {
        try {
            return PersonalConfigureDao.INSTANCE.getVersion(PersonalConfigure.class, configure.getId());
        } catch (SQLException e) {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * Returns -1 on a database error, the same value ConfigureCacheModel uses for "no version".
     */
    public static int getVersion(int configureId) {
        try {
            return PersonalConfigureDao.INSTANCE.getVersion(PersonalConfigure.class, configureId);
        } catch (SQLException e) {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * Errors are printed and swallowed, so the caller gets no signal that the delete failed.
     */
    public static void delete(int configureId) {
        try {
            PersonalConfigureDao.INSTANCE.delete(configureId);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }
}
