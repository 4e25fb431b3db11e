/*
 * Maps network JSON to the app's beans through the shared Gson from GsonUtil, and turns a book
 * list back into a JSON array. Most parsers follow one pattern. They convert the org.json value to
 * a string, let Gson map it to a TypeToken type (for some, an RspBase wrapper whose data is
 * unwrapped), log any exception and return null instead of throwing. Many also return null for an
 * empty list, so callers need one null check. formListToChapterBean is the exception: it walks the
 * JSON tree by hand, merges pid and nid from chapters already stored through LitePal, and passes
 * each bean through CryptDesManager.decryptClass. formStoreBanners also builds its AdItem objects
 * by hand.
 */
package com.nornenix.ebook.app.net.utils;

import android.text.TextUtils;

import com.nornenix.ebook.app.ad.model.AdItem;
import com.nornenix.ebook.app.app.ApiUrls;
import com.nornenix.ebook.app.bean.Book;
import com.nornenix.ebook.app.bean.BookElement;
import com.nornenix.ebook.app.bean.ChapterBean;
import com.nornenix.ebook.app.bean.ChapterSource;
import com.nornenix.ebook.app.bean.Classify;
import com.nornenix.ebook.app.bean.ConfigMessage;
import com.nornenix.ebook.app.bean.DonateOrder;
import com.nornenix.ebook.app.bean.FloatAdBean;
import com.nornenix.ebook.app.bean.HomeMenu;
import com.nornenix.ebook.app.bean.NavtoappBook;
import com.nornenix.ebook.app.bean.NavtoappCategory;
import com.nornenix.ebook.app.bean.PayCommodity;
import com.nornenix.ebook.app.bean.SearchPlatform;
import com.nornenix.ebook.app.bean.WebSite;
import com.nornenix.ebook.app.bean.cy.CyTopicLoadResp;
import com.nornenix.ebook.app.utils.RspBase;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.jni.crypt.project.CryptDesManager;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.litepal.LitePal;

public class GsonDataHelper {
    /**
     * A null list gives "[]", and a book whose JSON fails to parse is logged and left out rather
     * than aborting the whole array.
     */
    public static String Bean2Json(List<Book> books) {
        JSONArray array = new JSONArray();
        Gson gson = GsonUtil.getGson();
        if (books != null) {
            for (Book book : books) {
                try {
                    array.put(new JSONObject(gson.toJson(book)));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return array.toString();
    }

    /**
     * Returns null for an empty array as well as for failures. A null jsonArray throws on toString
     * inside the try and also ends as null.
     */
    public static List<ChapterSource> forChapterSource(JSONArray jsonArray) {
        List<ChapterSource> list;
        try {
            Gson gson = GsonUtil.getGson();
            Type type = new TypeToken<List<ChapterSource>>() {
            }.getType();
            list = gson.fromJson(jsonArray.toString(), type);
            if (list == null) {
                return null;
            }
            if (list.size() > 0) {
                return list;
            } else {
                return null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Parses the string directly as the response type with no RspBase unwrapping, so a malformed
     * string yields null.
     */
    public static CyTopicLoadResp forCyTopicLoadResp(String jsonString) {
        try {
            Gson gson = GsonUtil.getGson();
            Type type = new TypeToken<CyTopicLoadResp>() {
            }.getType();
            return gson.fromJson(jsonString, type);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }


    /**
     * Reads the whole object as an RspBase wrapper and returns only its data. A null jsonObject or
     * Gson result throws inside the try and ends as null.
     */
    public static Book formBook(JSONObject jsonObject) {
        Book book;
        try {
            Gson gson = GsonUtil.getGson();
            Type type = new TypeToken<RspBase<Book>>() {
            }.getType();
            RspBase<Book> rspBase = gson.fromJson(jsonObject.toString(), type);
            book = rspBase.getData();

            if (book == null) {
                return null;
            }

            return book;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Same list pattern: returns null for an empty, null or unparseable array.
     */
    public static List<Book> formClassListToBook(JSONArray jsonArray) {
        List<Book> list;
        try {
            Gson gson = GsonUtil.getGson();
            Type type = new TypeToken<List<Book>>() {
            }.getType();
            list = gson.fromJson(jsonArray.toString(), type);
            if (list == null) {
                return null;
            }
            if (list.size() > 0) {
                return list;
            } else {
                return null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public static List<BookElement> formClassListToBookElement(JSONArray jsonArray) {
        List<BookElement> list;
        try {
            Gson gson = GsonUtil.getGson();
            Type type = new TypeToken<List<BookElement>>() {
            }.getType();
            list = gson.fromJson(jsonArray.toString(), type);
            if (list == null) {
                return null;
            }
            if (list.size() > 0) {
                return list;
            } else {
                return null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public static List<HomeMenu> formClassListToHomeMenu(JSONArray jsonArray) {
        List<HomeMenu> list;
        try {
            Gson gson = GsonUtil.getGson();
            Type type = new TypeToken<List<HomeMenu>>() {
            }.getType();
            list = gson.fromJson(jsonArray.toString(), type);
            if (list == null) {
                return null;
            }
            if (list.size() > 0) {
                return list;
            } else {
                return null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Keeps only commodities whose pkg equals strPkg. Example: pkg values a, b, a with strPkg a
     * give two items. Unlike its siblings, it can return an empty list when nothing matches, while
     * an empty parsed list falls through to null. An entry with a null pkg throws at equals, which
     * the catch turns into null.
     */
    public static List<PayCommodity> formClassListToPayCommodity(String strPkg, JSONArray jsonArray) {
        try {
            Gson gson = GsonUtil.getGson();
            Type type = new TypeToken<List<PayCommodity>>() {
            }.getType();
            List<PayCommodity> list = gson.fromJson(jsonArray.toString(), type);
            if (list == null) {
                return null;
            }
            if (list.size() > 0) {
                List<PayCommodity> listTemp = new ArrayList<>();
                for (PayCommodity commodity : list) {
                    if (commodity.getPkg().equals(strPkg)) {
                        listTemp.add(commodity);
                    }
                }
                return listTemp;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Same list pattern as the other array parsers.
     */
    public static List<WebSite> formClassListWebSite(JSONArray jsonArray) {
        List<WebSite> list;
        try {
            Gson gson = GsonUtil.getGson();
            Type type = new TypeToken<List<WebSite>>() {
            }.getType();
            list = gson.fromJson(jsonArray.toString(), type);
            if (list == null) {
                return null;
            }
            if (list.size() > 0) {
                return list;
            } else {
                return null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Same list pattern, for NavtoappBook entries.
     */
    public static List<NavtoappBook> formClassNavtoappBooks(JSONArray jsonArray) {
        List<NavtoappBook> list;
        try {
            Gson gson = GsonUtil.getGson();
            Type type = new TypeToken<List<NavtoappBook>>() {
            }.getType();
            list = gson.fromJson(jsonArray.toString(), type);
            if (list == null) {
                return null;
            }
            if (list.size() > 0) {
                return list;
            } else {
                return null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Same list pattern, for NavtoappCategory entries.
     */
    public static List<NavtoappCategory> formClassNavtoappCategorys(JSONArray jsonArray) {
        List<NavtoappCategory> list;
        try {
            Gson gson = GsonUtil.getGson();
            Type type = new TypeToken<List<NavtoappCategory>>() {
            }.getType();
            list = gson.fromJson(jsonArray.toString(), type);
            if (list == null) {
                return null;
            }
            if (list.size() > 0) {
                return list;
            } else {
                return null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }


    /**
     * Maps the whole object with no RspBase unwrapping.
     */
    public static ConfigMessage formConfigMessage(JSONObject jsonObject) {
        ConfigMessage configMessage;
        try {
            Gson gson = GsonUtil.getGson();
            Type type = new TypeToken<ConfigMessage>() {
            }.getType();
            configMessage = gson.fromJson(jsonObject.toString(), type);
            if (configMessage == null) {
                return null;
            }
            return configMessage;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Unwraps data from an RspBase wrapper, the same way as formBook.
     */
    public static DonateOrder formDonateOrder(JSONObject jsonObject) {
        DonateOrder donateOrder;
        try {
            Gson gson = GsonUtil.getGson();
            Type type = new TypeToken<RspBase<DonateOrder>>() {
            }.getType();
            RspBase<DonateOrder> rspBase = gson.fromJson(jsonObject.toString(), type);
            donateOrder = rspBase.getData();

            if (donateOrder == null) {
                return null;
            }


            return donateOrder;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Reads the "list" array from the object itself. A null object or a missing array returns null
     * without reaching Gson.
     */
    public static List<FloatAdBean> formFloatAdBeans(JSONObject jsonObject) {
        if (jsonObject != null) {
            JSONArray jsonArray = jsonObject.optJSONArray("list");
            if (jsonArray != null) {
                List<FloatAdBean> list;
                try {
                    Gson gson = GsonUtil.getGson();
                    Type type = new TypeToken<List<FloatAdBean>>() {
                    }.getType();
                    list = gson.fromJson(jsonArray.toString(), type);
                    if (list == null) {
                        return null;
                    }
                    if (list.size() > 0) {
                        return list;
                    } else {
                        return null;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }

    /**
     * Unwraps a list from RspBase data and returns null when that list is null or empty.
     */
    public static List<Book> formListToBook(JSONObject jsonObject) {
        List<Book> list;
        try {
            Gson gson = GsonUtil.getGson();
            Type type = new TypeToken<RspBase<List<Book>>>() {
            }.getType();
            RspBase<List<Book>> rspBase = gson.fromJson(jsonObject.toString(), type);
            list = rspBase.getData();

            if (list == null) {
                return null;
            }

            if (list.size() > 0) {
                return list;
            } else {
                return null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    //格式化章节列表
    public static List<ChapterBean> formListToChapterBean(String novelId, JSONObject jsonObject) {

        // Loads the chapters already stored for this novel and keys them by oid, so pid and nid
        // survive when the list is rebuilt from the server.
        List<ChapterBean> chapterBeanListTemp = LitePal.where("novelId = ?", novelId).find(ChapterBean.class);
        Map<String, ChapterBean> oldChapterBeanMap = new HashMap<>();
        if (chapterBeanListTemp != null) {
            for (ChapterBean chapterBeanTemp : chapterBeanListTemp) {
                oldChapterBeanMap.put(chapterBeanTemp.getOid(), chapterBeanTemp);
            }
        }

        List<ChapterBean> list = new ArrayList<>();
        // No try block guards this method. An object without a "data" object gives an empty
        // list, and a null novelId goes straight into the LitePal query.
        JSONObject jsonObjectList = jsonObject.optJSONObject("data");
        JSONArray jsonArray = jsonObjectList != null ? jsonObjectList.optJSONArray("list") : null;
        if (jsonArray != null) {
            int len = jsonArray.length();
            JSONObject jsonObjectTemp;
            // Each entry of data.list is a group with a "name" and its own "list" of chapters.
            // Example: [{"name":"V1","list":[{"id":"10"},{"id":"11"}]}] gives [group V1, chapter
            // 10, chapter 11].
            for (int i = 0; i < len; i++) {
                jsonObjectTemp = jsonArray.optJSONObject(i);
                if (jsonObjectTemp != null) {
                    String groupName = jsonObjectTemp.optString("name");
                    ChapterBean chapterBean = new ChapterBean();
                    // A non-empty group name adds a marker bean ahead of its chapters. The marker
                    // uses GROUP_URL, hasContent false and empty pid and nid. An unnamed group
                    // adds no marker, but its chapters are still added.
                    if (!TextUtils.isEmpty(groupName)) {
                        chapterBean.setNovelId(novelId);
                        // The marker's oid is the current time in milliseconds, not a server id.
                        chapterBean.setOid(String.valueOf(System.currentTimeMillis()));
                        chapterBean.setUrl(ChapterBean.GROUP_URL);
                        chapterBean.setName(groupName);
                        chapterBean.setRollName(groupName);
                        chapterBean.setPid("");
                        chapterBean.setNid("");
                        chapterBean.setHasContent(false);
                        CryptDesManager.decryptClass(chapterBean);
                        list.add(chapterBean);
                    }

                    JSONArray jsonArrayTemp = jsonObjectTemp.optJSONArray("list");
                    if (jsonArrayTemp != null) {
                        int length = jsonArrayTemp.length();
                        JSONObject jsonObjectTemp2;
                        for (int j = 0; j < length; j++) {
                            jsonObjectTemp2 = jsonArrayTemp.optJSONObject(j);
                            if (jsonObjectTemp2 != null) {
                                String chapterId = jsonObjectTemp2.optString("id");
                                // Chapters without a stored match get "" for pid and nid.
                                ChapterBean oldChapterBean = oldChapterBeanMap.get(chapterId);
                                ChapterBean newChapterBean = new ChapterBean();
                                newChapterBean.setNovelId(novelId);
                                newChapterBean.setOid(chapterId);

                                newChapterBean.setUrl(ApiUrls.getChapterUrl(novelId, chapterId));
                                newChapterBean.setName(jsonObjectTemp2.optString("name"));
                                // rollName is the group name, or "" when the group is unnamed.
                                newChapterBean.setRollName(groupName);

                                newChapterBean.setPid(oldChapterBean != null ? oldChapterBean.getPid() : "");
                                newChapterBean.setNid(oldChapterBean != null ? oldChapterBean.getNid() : "");
                                // optInt defaults to 0, so only an explicit 1 marks content as
                                // present.
                                newChapterBean.setHasContent(jsonObjectTemp2.optInt("hasContent") == 1);
                                // Each chapter bean, like the group marker, goes through
                                // decryptClass before it is added.
                                CryptDesManager.decryptClass(newChapterBean);
                                list.add(newChapterBean);
                            }
                        }
                    }
                }
            }
        }

        return list;
    }

    /**
     * Unwraps a list from RspBase data, returning null when it is empty or fails to parse.
     */
    public static List<Classify> formListToClassify(JSONObject jsonObject) {
        List<Classify> list;
        try {
            Gson gson = GsonUtil.getGson();
            Type type = new TypeToken<RspBase<List<Classify>>>() {
            }.getType();
            RspBase<List<Classify>> rspBase = gson.fromJson(jsonObject.toString(), type);
            list = rspBase.getData();

            if (list == null) {
                return null;
            }

            if (list.size() > 0) {
                return list;
            } else {
                return null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Same RspBase list pattern as formListToClassify.
     */
    public static List<SearchPlatform> formListToSearchPlatform(JSONObject jsonObject) {
        List<SearchPlatform> list;
        try {
            Gson gson = GsonUtil.getGson();
            Type type = new TypeToken<RspBase<List<SearchPlatform>>>() {
            }.getType();
            RspBase<List<SearchPlatform>> rspBase = gson.fromJson(jsonObject.toString(), type);
            list = rspBase.getData();

            if (list == null) {
                return null;
            }

            if (list.size() > 0) {
                return list;
            } else {
                return null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * A null object or a missing "data" array gives null. Otherwise each element becomes an AdItem
     * with type, param and imgurl, and "" for any absent key. There is no try block, so an element
     * that is not an object makes optJSONObject return null, and the call then throws.
     */
    public static List<AdItem> formStoreBanners(JSONObject jsonObject) {
        List<AdItem> list = null;
        if (jsonObject != null) {
            JSONArray jsonArray = jsonObject.optJSONArray("data");
            if (jsonArray != null) {
                list = new ArrayList<>();
                int len = jsonArray.length();
                for (int i = 0; i < len; i++) {
                    JSONObject jsonObjectTemp = jsonArray.optJSONObject(i);
                    list.add(new AdItem(jsonObjectTemp.optString("type"), jsonObjectTemp.optString("param"), jsonObjectTemp.optString("imgurl")));
                }
            } else {
                list = null;
            }
        }

        return list;
    }
}
