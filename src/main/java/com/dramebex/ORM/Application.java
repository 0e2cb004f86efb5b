/*
 * Stores app records in an ORMLite table and keeps two static in-memory indexes of loaded
 * instances, one by package name and one by giveaway URL, so lookups hand back one shared object
 * per app. Reads go through getApplicationById and getAll. They check the caches first, fall back
 * to queries, rebuild the screen list from its serialized column and register the results in the
 * caches. save and delete keep the caches in step with the table. The two createFromResponse
 * overloads merge server data into an existing or new instance without saving, and clearAll marks
 * live rows obsolete and empties both caches instead of deleting rows.
 */
package com.dramebex.ORM;

import com.dramebex.http.request.RequestFilter;
import com.dramebex.http.response.ProgramInfoResponse;
import com.dramebex.http.response.model.AppDetails;
import com.dramebex.loader.AppListLoader;
import com.dramebex.util.AppUtils;
import com.dramebex.util.L;
import com.dramebex.util.Preferences;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.table.DatabaseTable;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@DatabaseTable(tableName = "application")
public class Application extends DBEntity {
    /**
     * Both maps are static and shared by every caller; one instance can sit in both maps at once.
     * Entries are added by ensureInCache and dropped by removeFromCache or clearAll.
     */
    private final static Map<String, Application> packageCache = new HashMap<String, Application>();
    private final static Map<String, Application> urlCache = new HashMap<String, Application>();
	
	/**
	 * Primary key of the table; queryForId in getApplicationById and the notIn filter in getAll
	 * both work on this column.
	 */
	@DatabaseField(columnName="packageName", id = true)
	private String packageName;
	@DatabaseField
	private String name = "";
	@DatabaseField
	private String description = "";
	@DatabaseField
	private String developer = "";
	@DatabaseField
	private String icon = "";
	@DatabaseField
	private String screensSerialized = "";
	/**
	 * Not a database column: save writes it into screensSerialized, and each load path rebuilds it
	 * from that column.
	 */
	private Collection<String> screens = new ArrayList<String>();
	@DatabaseField(columnName = "freeToday")
	private boolean freeToday = false;
	@DatabaseField
	private String oldPrice = "";
	@DatabaseField
	private float starsRating = 0.0f;
	@DatabaseField
	private long votersCount = 0;
	@DatabaseField
	private String storeUrl = "";
	@DatabaseField(columnName="giveawayUrl")
	private String giveawayUrl = "";
	@DatabaseField(columnName = "unlockDescription")
	private String unlockDescription = "";
	@DatabaseField(columnName = "addedDate")
	private long addedDate = 0;
	@DatabaseField(columnName = "featured")
	private boolean featured = false;
	@DatabaseField(columnName = "obsolete")
	private boolean obsolete = false;
	@DatabaseField(columnName = "hasFullData")
	private boolean hasFullData = false;
	/**
	 * -1 marks an app with no server position; clearAll writes -1 back when it retires rows.
	 */
	@DatabaseField(columnName = "serverSortOrder")
	private long serverSortOrder = -1;

    public Application() {
    }

	public Application(String packageName) {
		setPackageName(packageName);
	}

	public String getPackageName() {
		return packageName;
	}

	public void setPackageName(String packageName) {
        // checkId records the previous package name the first time it changes, so that
        // DBEntity.save can delete the row stored under the old key before writing the new one.
        checkId(this.packageName, packageName);
		this.packageName = packageName;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getDeveloper() {
		return developer;
	}

	public void setDeveloper(String developer) {
		this.developer = developer;
	}

	public String getIcon() {
		return icon;
	}

	public void setIcon(String icon) {
		this.icon = icon;
	}

	public Collection<String> getScreens() {
		return screens;
	}

	public void setScreens(List<String> screens) {
		this.screens = screens;
	}

	public boolean isFreeToday() {
		return freeToday;
	}

	public void setFreeToday(boolean freeToday) {
		this.freeToday = freeToday;
	}

	public String getOldPrice() {
		return oldPrice;
	}

	public void setOldPrice(String oldPrice) {
		this.oldPrice = oldPrice;
	}

	public float getStarsRating() {
		return starsRating;
	}

	public void setStarsRating(float starsRating) {
		this.starsRating = starsRating;
	}

    public long getVotersCount() {
        return votersCount;
    }

    public void setVotersCount(long votersCount) {
        this.votersCount = votersCount;
    }

    public String getStoreUrl() {
		return storeUrl;
	}

	public void setStoreUrl(String storeUrl) {
		this.storeUrl = storeUrl;
	}

	public String getGiveawayUrl() {
		return giveawayUrl;
	}

	public void setGiveawayUrl(String giveawayUrl) {
		this.giveawayUrl = giveawayUrl;
	}

	public long getAddedDate() {
		return addedDate;
	}

	public void setAddedDate(long addedDate) {
		this.addedDate = addedDate;
	}

	public boolean isFeatured() {
		return featured;
	}

	public void setFeatured(boolean featured) {
		this.featured = featured;
	}

	public void setObsolete(boolean obsolete) {
		this.obsolete = obsolete;
	}

	public boolean isObsolete() {
		return obsolete;
	}

	public void setHasFullData(boolean hasFullData) {
		this.hasFullData = hasFullData;
	}

	public boolean hasFullData() {
		return hasFullData;
	}

	public String getUnlockDescription() {
		return unlockDescription;
	}

	public void setUnlockDescription(String unlockDescription) {
		this.unlockDescription = unlockDescription;
	}

	/**
	 * A null or empty text both count as absent; this matches the isNotNull and ne "" pair used in
	 * the getAll query.
	 */
	public boolean hasUnlockDescription() {
		return unlockDescription != null && unlockDescription.length() > 0;
	}

	public void setServerSortOrder(long serverSortOrder) {
		this.serverSortOrder = serverSortOrder;
	}

	public long getServerSortOrder() {
		return serverSortOrder;
	}
	
	/**
	 * Builds a label from two flags; for example, a featured app that is not free today yields
	 * "expired, featured".
	 */
	public String getFlurryType() {
        String type = "";
        
        if (isFreeToday()) {
            type += "free_today";
        } else {
            type += "expired";
        }
        
        if (isFeatured()) {
            type += ", featured";
        }
        
        return type;
	}

	@Override
	public <T extends DBEntity> void delete() {
		super.delete();
        
        // Runs after the row is deleted; if super.delete throws, the instance stays cached.
        removeFromCache(this);
	}

	@Override
	public <T extends DBEntity> void save() {
		// screens has no column of its own, so it must be flattened before super.save writes the
		// row, or the saved row would carry a stale screen list.
		screensSerialized = DatabaseHelper.serializeStrings(screens);
        
		super.save();
        
        // Registers the instance under its current package name and giveaway URL after the write
        // succeeds.
        ensureInCache(this);
	}
	
	/**
	 * Sorts non-obsolete rows by serverSortOrder descending and takes one row, so the result is
	 * the highest live order value, or 0 when no live row exists or the query fails.
	 */
	public static long getLastServerOrderValue() {
		QueryBuilder<Application, Object> query = DatabaseHelper.getCachedDao(Application.class).queryBuilder();
		List<Application> foundApps = null;
		long serverSortOrder = 0;

		try {
			query.where().eq("obsolete", false);
			query.orderBy("serverSortOrder", false);
			query.limit(1L);
			foundApps = DatabaseHelper.getCachedDao(Application.class).query(query.prepare());
		} catch (SQLException e) {
			L.e(e);
		}

		if (foundApps != null && foundApps.size() > 0) {
			Application app = null;

			for (Iterator<Application> i = foundApps.iterator(); i.hasNext();) {
				app = i.next();
				app.screens = DatabaseHelper.deserializeStrings(app.screensSerialized);
                ensureInCache(app);
			}

			serverSortOrder = foundApps.get(0).serverSortOrder;
		}

		return serverSortOrder;
	}

	public static Application getApplicationById(String packageNameOrUrl) {
        Application app = null;

        if (packageNameOrUrl != null && packageNameOrUrl.length() > 0) {
            // A cache hit returns the shared instance as is, without rebuilding its screens from
            // the serialized column.
            if (packageCache.containsKey(packageNameOrUrl)) {
                app = packageCache.get(packageNameOrUrl);
            } else {
                // Strings that match the giveaway URL pattern are resolved by URL; any other
                // string is treated as a package name.
                if (isAppUrl(packageNameOrUrl)) {
                    if (urlCache.containsKey(packageNameOrUrl)) {
                        app = urlCache.get(packageNameOrUrl);
                        // This early return skips the screen rebuild and cache registration below;
                        // the cached object is already set up.
                        return app;
                    }

                    QueryBuilder<Application, Object> shortQueryBuilder = DatabaseHelper.getCachedDao(Application.class).queryBuilder();
                    List<Application> foundApps = null;

                    try {
                        shortQueryBuilder.where()
                            .eq("packageName", packageNameOrUrl)
                            .or()
                            .eq("giveawayUrl", packageNameOrUrl)
                            .or()
                            .eq("giveawayUrl", prepareAppUrl(packageNameOrUrl));
                        shortQueryBuilder.limit(1L);
                        foundApps = DatabaseHelper.getCachedDao(Application.class).query(shortQueryBuilder.prepare());
                    } catch (SQLException e) {
                        L.e(e);
                    }
                    
                    if (foundApps != null && foundApps.size() > 0) {
                        app = foundApps.get(0);
                        // The instance already cached under its package name stays the one handed out.
                        if (packageCache.containsKey(app.getPackageName())) {
                            // Returning here keeps one object per package: the freshly queried row
                            // is dropped in favour of the cached one.
                            return packageCache.get(app.getPackageName());
                        }
                    }
                } else {
                    try {
                        app = DatabaseHelper.getCachedDao(Application.class).queryForId(packageNameOrUrl);
                    } catch (SQLException e) {
                        L.e(e);
                    }
                }

                if (app != null) {
                    app.screens = DatabaseHelper.deserializeStrings(app.screensSerialized);
                    ensureInCache(app);
                }
            }
        }

        return app;
	}
    
    public static boolean isAppUrl(String url) {
        // Accepts http or https on the pattern's host, with a path that ends in a slash followed
        // by either a query string or the end of the string; a path without the trailing slash
        // does not match.
        Pattern urlPattern = Pattern.compile("http[s]?://android\\.freeapps\\.example/.*?/(\\?.*|$)");
        return urlPattern.matcher(url).matches();
    }
    
    public static String prepareAppUrl(String url) {
        String decodedUrl = null;
        
        try {
            // Decoding turns percent escapes back into characters and '+' into a space before
            // matching.
            decodedUrl = URLDecoder.decode(url, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            L.e(e);
            decodedUrl = url;
        }
        
        Pattern urlPattern = Pattern.compile("http[s]?://android\\.freeapps\\.example/.*?/");
        Matcher urlMatcher = urlPattern.matcher(decodedUrl);
        return urlMatcher.find() ? decodedUrl.substring(urlMatcher.start(), urlMatcher.end()) : url;
    }

	/**
	 * Merges cached instances with rows that are not yet cached and applies the same filters to
	 * both sources. The result is sorted by serverSortOrder ascending, and every result gets its
	 * screen list rebuilt from screensSerialized.
	 */
	public static List<Application> getAll(boolean includeObsolete, RequestFilter filter) {
		List<Application> res = new ArrayList<Application>();
		List<String> packages = new ArrayList<String>();

		// Package names are collected before filtering, so the query below also skips cached apps
		// that the filter removes and does not load them a second time.
		res.addAll(packageCache.values());
		packages.addAll(packageCache.keySet());

        if (!includeObsolete || filter != null) {
            for (Iterator<Application> i = res.iterator(); i.hasNext();) {
                Application app = i.next();
    
                // This in-memory test mirrors the SQL conditions below; a change to one set of
                // conditions must be made in the other, or cached and uncached apps would be
                // filtered differently.
                if ((!includeObsolete && app.isObsolete())
                        || (filter != null && (
                            (filter.withUnlockPlusFeatured && !app.isFeatured() && !app.hasUnlockDescription())
                            || (!filter.showExpired && !app.isFreeToday())
                        ))) {
                    i.remove();
                }
            }
        }

		QueryBuilder<Application, Object> query = DatabaseHelper.getCachedDao(Application.class).queryBuilder();
		List<Application> foundApps = null;

		try {
			// Excludes every cached package name, so each app in the result comes from exactly one
			// of the two sources.
			Where<Application, Object> where = query.where().notIn("packageName", packages);

            if (!includeObsolete) {
                where.and().eq("obsolete", false);
            }
            if (filter != null) {
                if (!filter.showExpired) {
                    where.and().eq("freeToday", true);
                }
                // Combines the conditions already built with (featured OR a non-null, non-empty
                // unlockDescription), matching hasUnlockDescription and isFeatured in the
                // in-memory filter.
                if (filter.withUnlockPlusFeatured) {
                    where.and(where, where.or(where.eq("featured", true), where.and(where.isNotNull("unlockDescription"), where.ne("unlockDescription", ""))));
                }
            }
			query.orderBy("serverSortOrder", true);
			foundApps = DatabaseHelper.getCachedDao(Application.class).query(query.prepare());
		} catch (SQLException e) {
			L.e(e);
		}

		if (foundApps != null) {
            // Newly loaded rows are cached before their screens are rebuilt in the loop below.
            ensureInCache(foundApps);
			res.addAll(foundApps);
		}

		// For example, orders 5, -1 and 2 sort as -1, 2, 5; equal orders keep their relative order
		// because the sort is stable.
		Collections.sort(res, new ApplicationComparator());		

		for (Iterator<Application> i = res.iterator(); i.hasNext();) {
			Application app = i.next();
			// This covers cached apps too, so a screen list set in memory but not yet saved is
			// replaced by the last saved one.
			app.screens = DatabaseHelper.deserializeStrings(app.screensSerialized);
		}
		
		return res;
	}

	public static Application createFromResponse(AppDetails response) {
		// Reuses the shared instance from the cache or the database, so the fields set below are
		// seen by every holder of that object; the caller must call save to persist them.
		Application app = Application.getApplicationById(response.appId);

		if (app == null) {
			app = new Application(response.appId);
		}

		app.setName(response.appName);
        // keep an already loaded full description
        if (response.appDescription != null && (app.getDescription() == null || app.getDescription().length() <= 0 
                || !app.hasFullData())) {
            app.setDescription(response.appDescription);
        }
        app.setAddedDate(response.appAddedDate);
        app.setIcon(response.appIcon);
		// Null flags from the response map to false; store URL, developer, screens, voter count
		// and hasFullData are left unchanged on this path.
		app.setFeatured(response.appFeaturedFlag != null ? response.appFeaturedFlag : false);
        app.setStarsRating(response.appStarsRating);
        app.setFreeToday(response.appFreeTodayFlag != null ? response.appFreeTodayFlag : false);
        app.setOldPrice(response.appOldPrice);
        app.setUnlockDescription(response.appUnlockDescription != null ? response.appUnlockDescription : "");
        app.setGiveawayUrl(response.appGiveawayUrl);
        // Appearing in a server response revives an app that clearAll marked obsolete.
        app.setObsolete(false);

		return app;
	}

	public static Application createFromResponse(ProgramInfoResponse response) {
        Application app = Application.getApplicationById(response.appId);

        if (app == null) {
            app = new Application(response.appId);
        }

        app.setName(response.appName);
        // This overload carries the full record, so it overwrites the description unconditionally
        // and marks hasFullData below.
        app.setDescription(response.appDescription);
        app.setAddedDate(response.appAddedDate);
        app.setIcon(response.appIcon);
        app.setStoreUrl(response.appStoreUrl);
        app.setGiveawayUrl(response.appGiveawayUrl);
        app.setDeveloper(response.appDeveloperName);
        app.setFeatured(response.appFeaturedFlag != null ? response.appFeaturedFlag : false);
        app.setStarsRating(response.appStarsRating != null ? response.appStarsRating.floatValue() : 0.0f);
        app.setFreeToday(response.appFreeTodayFlag != null ? response.appFreeTodayFlag : false);
        app.setOldPrice(response.appOldPrice);
        // A null screen list becomes an empty list, so save never serializes null.
        app.setScreens(response.appScreens != null ? response.appScreens : new ArrayList<String>(0));
        app.setVotersCount(response.appVotersCount != null ? response.appVotersCount.longValue() : 0L);
        app.setUnlockDescription(response.appUnlockDescription != null ? response.appUnlockDescription : "");
        app.setHasFullData(true);
        app.setObsolete(false);

        return app;
	}

    /**
     * Resets the cache-related preferences before touching the table. Rows are kept but retired:
     * every non-obsolete row becomes obsolete, loses its full-data flag and gets order -1. Both
     * caches are emptied even when the update fails, so later lookups reload from the table;
     * instances already handed out keep their old field values.
     */
    public static void clearAll() {
        Preferences.updateLastCacheClearTime();
        Preferences.removeLastPage();
        AppUtils.putDefaultPref(AppListLoader.CacheClearedListener.FILTER, false);
        
        UpdateBuilder<Application, Object> updateBuilder = DatabaseHelper.getCachedDao(Application.class).updateBuilder();
        
        try {
            updateBuilder.updateColumnValue("obsolete", true);
            updateBuilder.updateColumnValue("hasFullData", false);
            updateBuilder.updateColumnValue("serverSortOrder", -1);
            
            // Restricting the update to live rows leaves rows that are already obsolete untouched.
            updateBuilder.where().eq("obsolete", false);
            
            DatabaseHelper.getCachedDao(Application.class).update(updateBuilder.prepare());
        } catch (SQLException e) {
            L.e(e);
        }
        
        packageCache.clear();
        urlCache.clear();
    }
    
    private static void removeFromCache(Application app) {
        if (app != null) {
            // Locks packageCache for both removals; urlCache has no lock of its own here.
            synchronized (packageCache) {
                // Each key is removed only when it is non-empty and present; an empty package name
                // or giveaway URL is never a cache key.
                if (app.getPackageName() != null && app.getPackageName().length() > 0 && packageCache.containsKey(app.getPackageName())) {
                    packageCache.remove(app.getPackageName());
                }

                if (app.getGiveawayUrl() != null && app.getGiveawayUrl().length() > 0 && urlCache.containsKey(app.getGiveawayUrl())) {
                    urlCache.remove(app.getGiveawayUrl());
                }
            }
        }
    }
    
    private static void ensureInCache(Collection<Application> apps) {
        for (Application app : apps) {
            ensureInCache(app);
        }
    }
    
    private static void ensureInCache(Application app) {
        if (app != null) {
            if (app.getPackageName() != null && app.getPackageName().length() > 0) {
                if (packageCache.containsKey(app.getPackageName())) {
                    // Because equals compares package names, a different instance with the same
                    // package name counts as equal, so the first cached object is kept and the new
                    // one is not swapped in.
                    if (!app.equals(packageCache.get(app.getPackageName()))) {
                        packageCache.put(app.getPackageName(), app);
                    }
                } else {
                    packageCache.put(app.getPackageName(), app);
                }
            }
                
            if (app.getGiveawayUrl() != null && app.getGiveawayUrl().length() > 0) {
                if (urlCache.containsKey(app.getGiveawayUrl())) {
                    // Two distinct apps that share a giveaway URL are not equal, so the later one
                    // takes over the URL entry.
                    if (!app.equals(urlCache.get(app.getGiveawayUrl()))) {
                        urlCache.put(app.getGiveawayUrl(), app);
                    }
                } else {
                    urlCache.put(app.getGiveawayUrl(), app);
                }
            }
        }
    }

    @Override
    public boolean equals(Object o) {
        // Two instances are equal when both package names are set and match; otherwise comparison
        // falls back to identity.
        if (packageName != null && o != null && o instanceof Application) {
            Application another = (Application)o;
            
            if (another.packageName != null) {
                return packageName.equals(another.packageName);
            }
        }
        
        return super.equals(o);
    }

    @Override
    public int hashCode() {
        // Uses the package name so that hashing agrees with equals; instances without a package
        // name hash by identity.
        return packageName != null ? packageName.hashCode() : super.hashCode();
    }
    
    public static class ApplicationComparator implements Comparator<Application> {
        @Override
        public int compare(Application la, Application ra) {
            // Explicit comparisons keep a long difference from being narrowed to int; for example,
            // orders 3 and -1 give 1.
            return la.serverSortOrder > ra.serverSortOrder ? 1 : ra.serverSortOrder > la.serverSortOrder ? -1 : 0;
        }

    }
}
