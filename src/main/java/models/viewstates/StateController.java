/*
 * Holds one screen's loading flags, paging counters, video positions, page grid values and generic
 * model slots, and moves them to and from an Android Bundle. save writes each field under a key
 * spelled like its field name, and get builds a fresh instance from those keys. reset clears the
 * per-load flags in place. The usual order is save while state is being saved and get on
 * recreation; any field the bundle lacks keeps its declared default. Getters and setters pass
 * values and list references straight through with no checks.
 */
package models.viewstates;

import android.os.Bundle;

import java.util.ArrayList;

public class StateController {


    /**
     * Always written by save, so after a round trip the key is present even if id was never set;
     * defaults to 0.
     */
    private int id;
    /**
     * Of the single values, only tag is skipped by save when null, so a missing key leaves it null
     * after get.
     */
    private String tag;
    // main flow
    private int offcet = 0;
    /**
     * Starts at 20 and is not touched by reset, so a changed limit survives a reset.
     */
    private int limit = 20;
    /**
     * returnedCount and refrence are saved and restored but kept as they are by reset.
     */
    private int returnedCount = 0;
    private int refrence = 0;
    /**
     * endReached, refreshing, mainActionExecuting and loadingNext are all set back to false by
     * reset.
     */
    private boolean endReached = false;
    private boolean refreshing = false;
    private boolean mainActionExecuting = false;
    private boolean loadingNext = false;
    /**
     * Never written by save. get sets it true whenever a bundle is given, even an empty one; a
     * null bundle leaves it false, and reset clears it.
     */
    private boolean fromBundle = false;
    // video state
    private int videoPos;
    /**
     * reset returns videoPos to 0, while startPos and endPos keep their values.
     */
    private int startPos;
    private int endPos;
    // paging state
    private int columns;
    /**
     * Grid and page values default to 0 and change only through setters or get.
     */
    private int rows;
    private int selectedPage;
    private int totalPages;
    /**
     * Defaults to null and is still written by save when null.
     */
    private String nextFrom;
    private boolean nextter;
    // models data
    private ArrayList<String> mainModelsStr = new ArrayList<>();
    /**
     * All four lists start empty. A setter may replace any of them with null; save then omits that
     * key, so a later get keeps a fresh empty list.
     */
    private ArrayList<String> mainModelsStr2 = new ArrayList<>();
    private ArrayList<Integer> mainModelsInt = new ArrayList<>();
    private ArrayList<Integer> mainModelsInt2 = new ArrayList<>();
    /**
     * The string, boolean and int model slots are saved on every call, null strings included.
     */
    private String mainModelSrt;
    private String mainModelSrt2;
    private boolean mainModelBool;
    private boolean mainModelBool2;
    private boolean mainModelBool3;
    private int mainModelInt;
    private int mainModelInt2;

    /**
     * A null controller writes nothing. A null bundle with a non-null controller throws
     * NullPointerException at the first put.
     */
    public static void save(Bundle bundle, StateController stateController) {
        if (stateController == null){
            return;
        }
        // Each key must match the one read in get exactly, or the value silently falls back to its
        // default after restore.
        bundle.putInt("id", stateController.getId());
        if (stateController.getTag() != null){
            bundle.putString("tag", stateController.getTag());
        }
        bundle.putBoolean("nextter", stateController.isNextter());
        bundle.putInt("limit", stateController.getLimit());
        bundle.putInt("offcet", stateController.getOffcet());
        bundle.putInt("videoPos", stateController.getVideoPos());
        bundle.putInt("returnedCount", stateController.getReturnedCount());
        bundle.putInt("refrence", stateController.getRefrence());
        bundle.putBoolean("endReached", stateController.isEndReached());
        bundle.putBoolean("refreshing", stateController.isRefreshing());
        bundle.putBoolean("mainActionExecuting", stateController.isMainActionExecuting());
        bundle.putBoolean("loadingNext", stateController.isLoadingNext());
        bundle.putInt("startPos", stateController.getStartPos());
        bundle.putInt("endPos", stateController.getEndPos());
        bundle.putInt("columns", stateController.getColumns());
        bundle.putInt("rows", stateController.getRows());
        bundle.putInt("selectedPage", stateController.getSelectedPage());
        bundle.putInt("totalPages", stateController.getTotalPages());
        // A null string is still put, so get sees the key and sets the field to null.
        bundle.putString("nextFrom", stateController.getNextFrom());
        bundle.putInt("mainModelInt", stateController.getMainModelInt());
        bundle.putInt("mainModelInt2", stateController.getMainModelInt2());
        bundle.putBoolean("mainModelBool", stateController.isMainModelBool());
        bundle.putBoolean("mainModelBool2", stateController.isMainModelBool2());
        bundle.putBoolean("mainModelBool3", stateController.isMainModelBool3());
        bundle.putString("mainModelSrt", stateController.getMainModelSrt());
        bundle.putString("mainModelSrt2", stateController.getMainModelSrt2());
        // Each list key is written only when its list is non-null; an empty list is still written.
        if (stateController.getMainModelsInt() != null){
            bundle.putIntegerArrayList("mainModelsInt", stateController.getMainModelsInt());
        }
        if (stateController.getMainModelsInt2() != null){
            bundle.putIntegerArrayList("mainModelsInt2", stateController.getMainModelsInt2());
        }
        if (stateController.getMainModelsStr() != null){
            bundle.putStringArrayList("mainModelsStr", stateController.getMainModelsStr());
        }
        if (stateController.getMainModelsStr2() != null){
            bundle.putStringArrayList("mainModelsStr2", stateController.getMainModelsStr2());
        }
    }

    /**
     * Never returns null; a null bundle gives an instance holding only declared defaults. Example:
     * a bundle holding just offcet 40 yields offcet 40, limit 20, empty lists and fromBundle true.
     */
    public static StateController get(Bundle bundle){
        StateController stateController = new StateController();
        if (bundle != null) {
            // Each field is read only when its key exists. Absent keys therefore keep the declared
            // defaults instead of the 0 or false the typed getters would return, so a missing
            // limit stays 20.
            if (bundle.containsKey("id")) {
                stateController.setId(bundle.getInt("id"));
            }
            if (bundle.containsKey("selectedPage")) {
                stateController.setSelectedPage(bundle.getInt("selectedPage"));
            }
            if (bundle.containsKey("totalPages")) {
                stateController.setTotalPages(bundle.getInt("totalPages"));
            }
            if (bundle.containsKey("nextFrom")) {
                stateController.setNextFrom(bundle.getString("nextFrom"));
            }
            if (bundle.containsKey("nextter")) {
                stateController.setNextter(bundle.getBoolean("nextter"));
            }
            if (bundle.containsKey("tag")) {
                stateController.setTag(bundle.getString("tag"));
            }
            if (bundle.containsKey("limit")) {
                stateController.setLimit(bundle.getInt("limit"));
            }
            if (bundle.containsKey("offcet")) {
                stateController.setOffcet(bundle.getInt("offcet"));
            }
            if (bundle.containsKey("startPos")) {
                stateController.setStartPos(bundle.getInt("startPos"));
            }
            if (bundle.containsKey("endPos")) {
                stateController.setEndPos(bundle.getInt("endPos"));
            }
            if (bundle.containsKey("videoPos")) {
                stateController.setVideoPos(bundle.getInt("videoPos"));
            }
            if (bundle.containsKey("returnedCount")) {
                stateController.setReturnedCount(bundle.getInt("returnedCount"));
            }
            if (bundle.containsKey("refrence")) {
                stateController.setRefrence(bundle.getInt("refrence"));
            }
            if (bundle.containsKey("endReached")) {
                stateController.setEndReached(bundle.getBoolean("endReached"));
            }
            if (bundle.containsKey("refreshing")) {
                stateController.setRefreshing(bundle.getBoolean("refreshing"));
            }
            if (bundle.containsKey("mainActionExecuting")) {
                stateController.setMainActionExecuting(bundle.getBoolean("mainActionExecuting"));
            }
            if (bundle.containsKey("loadingNext")) {
                stateController.setLoadingNext(bundle.getBoolean("loadingNext"));
            }
            if (bundle.containsKey("mainModelInt")) {
                stateController.setMainModelInt(bundle.getInt("mainModelInt"));
            }
            if (bundle.containsKey("mainModelInt2")) {
                stateController.setMainModelInt2(bundle.getInt("mainModelInt2"));
            }
            if (bundle.containsKey("mainModelBool")) {
                stateController.setMainModelBool(bundle.getBoolean("mainModelBool"));
            }
            if (bundle.containsKey("mainModelBool2")) {
                stateController.setMainModelBool2(bundle.getBoolean("mainModelBool2"));
            }
            if (bundle.containsKey("mainModelBool3")) {
                stateController.setMainModelBool3(bundle.getBoolean("mainModelBool3"));
            }
            // If the key is present but maps to null, the list field becomes null and replaces the
            // empty default.
            if (bundle.containsKey("mainModelsInt")) {
                stateController.setMainModelsInt(bundle.getIntegerArrayList("mainModelsInt"));
            }
            if (bundle.containsKey("mainModelsInt2")) {
                stateController.setMainModelsInt2(bundle.getIntegerArrayList("mainModelsInt2"));
            }
            if (bundle.containsKey("mainModelsStr")) {
                stateController.setMainModelsStr(bundle.getStringArrayList("mainModelsStr"));
            }
            if (bundle.containsKey("mainModelsStr2")) {
                stateController.setMainModelsStr2(bundle.getStringArrayList("mainModelsStr2"));
            }
            if (bundle.containsKey("columns")) {
                stateController.setColumns(bundle.getInt("columns"));
            }
            if (bundle.containsKey("rows")) {
                stateController.setRows(bundle.getInt("rows"));
            }
            if (bundle.containsKey("mainModelSrt")) {
                stateController.setMainModelSrt(bundle.getString("mainModelSrt"));
            }
            if (bundle.containsKey("mainModelSrt2")) {
                stateController.setMainModelSrt2(bundle.getString("mainModelSrt2"));
            }
            // Set inside the null check, so only an instance built from a real bundle reports
            // fromBundle.
            stateController.setFromBundle(true);
        }
        return stateController;
    }

    /**
     * Changes the given instance in place. limit, id, tag, the counts, startPos, endPos, paging
     * values and every model slot are kept. A null argument throws NullPointerException.
     */
    public static void reset(StateController stateController){
        stateController.setEndReached(false);
        stateController.setFromBundle(false);
        stateController.setMainActionExecuting(false);
        stateController.setOffcet(0);
        stateController.setLoadingNext(false);
        stateController.setRefreshing(false);
        stateController.setVideoPos(0);
    }


    public int getLimit() {
        return limit;
    }

    /**
     * No range check; save and get pass any value through, including 0 or negatives.
     */
    public void setLimit(int limit) {
        this.limit = limit;
    }

    public int getOffcet() {
        return offcet;
    }

    public void setOffcet(int offcet) {
        this.offcet = offcet;
    }

    public boolean isEndReached() {
        return endReached;
    }

    public void setEndReached(boolean endReached) {
        this.endReached = endReached;
    }

    public boolean isFromBundle() {
        return fromBundle;
    }

    /**
     * A value set here is not preserved across save and get, since get decides it from bundle
     * presence alone.
     */
    public void setFromBundle(boolean fromBundle) {
        this.fromBundle = fromBundle;
    }

    public boolean isRefreshing() {
        return refreshing;
    }

    public void setRefreshing(boolean refreshing) {
        this.refreshing = refreshing;
    }

    public boolean isLoadingNext() {
        return loadingNext;
    }

    public void setLoadingNext(boolean loadingNext) {
        this.loadingNext = loadingNext;
    }

    public String getTag() {
        return tag;
    }

    /**
     * Setting null makes save omit the tag key.
     */
    public void setTag(String tag) {
        this.tag = tag;
    }

    public boolean isMainActionExecuting() {
        return mainActionExecuting;
    }

    public void setMainActionExecuting(boolean mainActionExecuting) {
        this.mainActionExecuting = mainActionExecuting;
    }

    public int getReturnedCount() {
        return returnedCount;
    }

    public void setReturnedCount(int returnedCount) {
        this.returnedCount = returnedCount;
    }

    public int getRefrence() {
        return refrence;
    }

    public void setRefrence(int refrence) {
        this.refrence = refrence;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getVideoPos() {
        return videoPos;
    }

    public void setVideoPos(int videoPos) {
        this.videoPos = videoPos;
    }

    public int getStartPos() {
        return startPos;
    }

    public void setStartPos(int startPos) {
        this.startPos = startPos;
    }

    public int getEndPos() {
        return endPos;
    }

    public void setEndPos(int endPos) {
        this.endPos = endPos;
    }

    public int getColumns() {
        return columns;
    }

    public void setColumns(int columns) {
        this.columns = columns;
    }

    /**
     * rows and columns are independent ints; nothing here multiplies or checks them.
     */
    public int getRows() {
        return rows;
    }

    public void setRows(int rows) {
        this.rows = rows;
    }

    public int getSelectedPage() {
        return selectedPage;
    }

    public void setSelectedPage(int selectedPage) {
        this.selectedPage = selectedPage;
    }

    /**
     * No link is enforced between selectedPage and totalPages; either can hold any int.
     */
    public int getTotalPages() {
        return totalPages;
    }

    public void setTotalPages(int totalPages) {
        this.totalPages = totalPages;
    }

    public boolean isMainModelBool() {
        return mainModelBool;
    }

    public void setMainModelBool(boolean mainModelBool) {
        this.mainModelBool = mainModelBool;
    }

    public String getNextFrom() {return nextFrom; }

    public void setNextFrom(String nextFrom) { this.nextFrom = nextFrom; }

    /**
     * nextter is always saved and read back, and defaults to false when the key is absent.
     */
    public boolean isNextter() {return nextter; }

    public void setNextter(boolean nextter) { this.nextter = nextter; }

    public String getMainModelSrt() {
        return mainModelSrt;
    }

    public void setMainModelSrt(String mainModelSrt) {
        this.mainModelSrt = mainModelSrt;
    }

    public String getMainModelSrt2() {
        return mainModelSrt2;
    }

    public void setMainModelSrt2(String mainModelSrt2) {
        this.mainModelSrt2 = mainModelSrt2;
    }

    public boolean isMainModelBool2() {
        return mainModelBool2;
    }

    public void setMainModelBool2(boolean mainModelBool2) {
        this.mainModelBool2 = mainModelBool2;
    }

    /**
     * mainModelInt and mainModelInt2 default to 0 and are written by save on every call.
     */
    public int getMainModelInt() {
        return mainModelInt;
    }

    public void setMainModelInt(int mainModelInt) {
        this.mainModelInt = mainModelInt;
    }

    public int getMainModelInt2() {
        return mainModelInt2;
    }

    public void setMainModelInt2(int mainModelInt2) {
        this.mainModelInt2 = mainModelInt2;
    }

    /**
     * Returns the live list, so adding to it changes what save later writes.
     */
    public ArrayList<String> getMainModelsStr() {
        return mainModelsStr;
    }

    /**
     * Stores the given reference itself, so later changes by the caller show up here.
     */
    public void setMainModelsStr(ArrayList<String> mainModelStr) {
        this.mainModelsStr = mainModelStr;
    }

    public ArrayList<String> getMainModelsStr2() {
        return mainModelsStr2;
    }

    public void setMainModelsStr2(ArrayList<String> mainModelStr2) {
        this.mainModelsStr2 = mainModelStr2;
    }

    /**
     * Returns the stored reference, which may be null after a null setter call or a null value
     * read by get.
     */
    public ArrayList<Integer> getMainModelsInt() {
        return mainModelsInt;
    }

    public void setMainModelsInt(ArrayList<Integer> mainModelInt) {
        this.mainModelsInt = mainModelInt;
    }

    public ArrayList<Integer> getMainModelsInt2() {
        return mainModelsInt2;
    }

    public void setMainModelsInt2(ArrayList<Integer> mainModelInt2) {
        this.mainModelsInt2 = mainModelInt2;
    }

    /**
     * Saved and restored like the other booleans, and kept by reset.
     */
    public boolean isMainModelBool3() {
        return mainModelBool3;
    }

    public void setMainModelBool3(boolean mainModelBool3) {
        this.mainModelBool3 = mainModelBool3;
    }

}
