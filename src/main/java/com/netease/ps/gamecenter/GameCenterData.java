/*
 * Data model of the game center catalogue. A GameCenterInfo holds lists of apps, featured apps,
 * links and update entries, and each AppInfo carries its banners, screenshots and resolution.
 * AppInfo, Banner, Resolution and Screenshot are Serializable, so an AppInfo can be put into a
 * Bundle as one object. Equality compares selected fields, and comparing two catalogues compares
 * their lists element by element through these equals methods. GameCenterInfo can also look up an
 * app by name or by package, searching the main list before the featured list.
 */
package com.netease.ps.gamecenter;

import java.io.Serializable;
import java.util.ArrayList;

public class GameCenterData {
    /**
     * Null-tolerant comparison: two nulls are equal, one null is unequal, and otherwise the first
     * value's equals decides.
     */
    private static <T> boolean objectsEqual(T a, T b) {
        if (a == null && b == null) { return true; }
        if (a == null || b == null) { return false; }
        return a.equals(b);
    }

    public static final class AppInfo implements Serializable {
        public String sourceUrl;
        public String name;
        public String title;
        public String summary;
        public boolean featured;
        public String updateTime;
        public ArrayList<Banner> banners;
        public Resolution resolution;
        public String developer;
        public String sizeText;
        public String category;
        public ArrayList<Screenshot> screenshots;
        public String packageName;
        public String iconUrl;
        public String downloadUrl;
        public String versionName;
        public String bannerUrl;
        public boolean visible;
        public String shareUrl;
        public String description;
        /** The category id of the tab the app is listed under. */
        public String groupName;

        @Override
        public boolean equals(Object obj) {
            if (obj == null || !(obj instanceof AppInfo)) { return false; }
            AppInfo other = (AppInfo) obj;
            // Only these seven fields take part; they are dereferenced directly on this object, so
            // each of them must be non-null here, while a null in the other object only makes the
            // result false.
            return packageName.equals(other.packageName) &&
                    title.equals(other.title) &&
                    name.equals(other.name) &&
                    versionName.equals(other.versionName) &&
                    iconUrl.equals(other.iconUrl) &&
                    bannerUrl.equals(other.bannerUrl) &&
                    downloadUrl.equals(other.downloadUrl);
        }
    }

    public static class Banner implements Serializable {
        public String name;
        public String imageUrl;
        public String title;
        public String link;
        public boolean enabled;
        public boolean external;

        /**
         * The link must be non-null because it is compared with "" directly.
         */
        public Banner(String name, String imageUrl, String title, String link, boolean enabled, boolean external) {
            this.name = name;
            this.imageUrl = imageUrl;
            this.title = title;
            // A missing title falls back to the image URL, so a banner built with title "" and
            // imageUrl "a.png" gets the title "a.png".
            if (this.title == null || this.title.equals("")) { this.title = this.imageUrl; }
            this.enabled = enabled;
            this.external = external;
            this.link = link;
            // An empty link is stored as null, so callers need only one check for "no link".
            if (this.link.equals("")) { this.link = null; }
        }
    }

    public static class Resolution implements Serializable {
        public int width;
        public int height;

        public Resolution() {
            // With no arguments, the resolution defaults to 1920 by 1080.
            this(1920, 1080);
        }

        public Resolution(int width, int height) {
            this.width = width;
            this.height = height;
        }
    }

    public static final class Screenshot implements Serializable {
        public String url;
        public String thumbnailUrl;
        public boolean landscape;

        public Screenshot(String url, boolean landscape) {
            this.landscape = landscape;
            this.url = url;
            // The thumbnail starts as the full-size URL; a separate thumbnail has to be assigned
            // afterwards.
            this.thumbnailUrl = url;
        }
    }

    public static final class Link {
        public String type;
        public String label;
        public String url;
        public String iconUrl;

        @Override
        public boolean equals(Object obj) {
            if (obj == null || !(obj instanceof Link)) { return false; }
            Link other = (Link) obj;
            // Unlike AppInfo, every field here goes through objectsEqual, so null fields on either
            // side are allowed.
            return objectsEqual(label, other.label) &&
                    objectsEqual(url, other.url) &&
                    objectsEqual(iconUrl, other.iconUrl) &&
                    objectsEqual(type, other.type);
        }
    }

    public static final class UpdateInfo {
        public String name;
        public int versionCode;
        public String versionText;

        @Override
        public boolean equals(Object obj) {
            if (obj == null || !(obj instanceof UpdateInfo)) { return false; }
            UpdateInfo other = (UpdateInfo) obj;
            // Two entries are equal only when the name, the version text and the version code all
            // match.
            return objectsEqual(name, other.name) &&
                    objectsEqual(versionText, other.versionText) &&
                    versionCode == other.versionCode;
        }
    }

    public static final class GameCenterInfo {
        public ArrayList<AppInfo> apps;
        public String title;
        public ArrayList<AppInfo> featuredApps;
        public ArrayList<Link> links;
        public ArrayList<UpdateInfo> updates;

        @Override
        public boolean equals(Object obj) {
            if (obj == null || !(obj instanceof GameCenterInfo)) { return false; }
            GameCenterInfo other = (GameCenterInfo) obj;
            // ArrayList.equals compares sizes and then elements in order, so the same apps in a
            // different order make two catalogues unequal.
            return objectsEqual(title, other.title) &&
                    objectsEqual(apps, other.apps) &&
                    objectsEqual(featuredApps, other.featuredApps) &&
                    objectsEqual(links, other.links) &&
                    objectsEqual(updates, other.updates);
        }

        /**
         * Returns the first app with this exact name, searching apps before featuredApps, or null
         * if neither list has a match; each app scanned must have a non-null name.
         */
        public AppInfo findAppByName(String name) {
            if (apps != null) {
                for (AppInfo app : apps) { if (app.name.equals(name)) { return app; } }
            }
            if (featuredApps != null) {
                for (AppInfo app : featuredApps) { if (app.name.equals(name)) { return app; } }
            }
            return null;
        }

        /**
         * Same search order as findAppByName, matched on the package name.
         */
        public AppInfo findAppByPackage(String packageName) {
            if (apps != null) {
                // Each app scanned must have a non-null packageName, because equals is called on
                // it directly.
                for (AppInfo app : apps) { if (app.packageName.equals(packageName)) { return app; } }
            }
            if (featuredApps != null) {
                for (AppInfo app : featuredApps) { if (app.packageName.equals(packageName)) { return app; } }
            }
            return null;
        }
    }
}
