/*
 * Holds business card items as type, name and value triples and looks values up by type code.
 */
package com.xiaomi.lens.resultbean;

import com.xiaomi.lens.Constants;

import java.util.ArrayList;
import java.util.List;

/* 名片信息 */
public class MLBusinessCardInfo {
    public static int[] INSERT_OTHER = new int[] {Constants.ZIP_CODE};
    int NotEmpty;
    public List<CardItemInfo> BusinessCardItems;

    /**
     * Returns null when there are no items or types is null; otherwise one entry per type that has
     * a match, in the order of types, taken from the first item of that type. Items (1,"a") and
     * (1,"c") with cardValue(1, 3) give ["a"], since type 3 has no match and adds nothing.
     */
    public ArrayList<String> cardValue(int... types) {
        ArrayList<String> res = null;
        if (BusinessCardItems != null && BusinessCardItems.size() > 0 && types != null) {
            res = new ArrayList<>();
            for (int type : types) {
                for (CardItemInfo itemInfo : BusinessCardItems) {
                    if (itemInfo.ItemType == type) {
                        res.add(itemInfo.ItemValue);
                        break;
                    }
                }
            }
        }
        return res;
    }

    /**
     * Needs both NotEmpty equal to Constants.HAS_DATA and at least one item.
     */
    public boolean hasCardInfo() {
        return NotEmpty == Constants.HAS_DATA && BusinessCardItems != null && BusinessCardItems.size() > 0;
    }

    public static class CardItemInfo {
        public int ItemType;
        public String ItemName;
        public String ItemValue;

        public CardItemInfo() {
        }

        public CardItemInfo(int type, String itemName, String value) {
            this.ItemType = type;
            this.ItemName = itemName;
            this.ItemValue = value;
        }

        public String name() {
            return ItemName != null ? ItemName : "";
        }

        public String value() {
            return ItemValue != null ? ItemValue : "";
        }
    }

    public void setNotEmpty(int notEmpty) {
        NotEmpty = notEmpty;
    }
}
