/*
 * Maps a recognition category code to a card label and icon for a result header. The
 * ResultHeaderBean overload pulls the category out of its objectInfo and defers to the integer
 * overload. That overload reads the label from string resources through the supplied Context and
 * pairs it with a drawable id. Codes with no matching case, and headers without objectInfo, yield
 * null, so callers must check the result.
 */
package com.xiaomi.lens.card.bean;

import android.content.Context;

import com.xiaomi.lens.GlobalSettings.LENS_OBJECT_RECOGNIZE_TYPE;
import com.xiaomi.lens.R;

public class CardTypeBean {
    /**
     * Label text already resolved from resources, not a resource id.
     */
    String cardType;
    /**
     * Drawable resource id for the card icon.
     */
    int imgCard;

    public int getImgCard() {
        return imgCard;
    }

    public String getCardType() {
        return cardType;
    }

    public CardTypeBean(String mCardName, int mImageCard) {
        cardType = mCardName;
        imgCard = mImageCard;
    }

    /**
     * Needs a non-null bean; returns null when bean.objectInfo is null, otherwise whatever the
     * integer overload returns for its category.
     */
    public static CardTypeBean getCardTypeName(ResultHeaderBean bean, Context context) {
        CardTypeBean cardTypeBean = null;
        if (bean.objectInfo != null) {
            cardTypeBean = getCardTypeName(bean.objectInfo.category, context);
        }
        return cardTypeBean;
    }

    /**
     * Builds a new CardTypeBean on every call, and the Context is only used to read strings. A
     * code that matches none of the cases below returns null rather than a default card.
     */
    public static CardTypeBean getCardTypeName(int mObjectType, Context context) {
        CardTypeBean cardTypeBean = null;
        switch (mObjectType) {
            case LENS_OBJECT_RECOGNIZE_TYPE.DETECT_FAIL:
                cardTypeBean = new CardTypeBean(context.getResources().getString(R.string.recognize_error), R.drawable.detect_error);
                break;
            case LENS_OBJECT_RECOGNIZE_TYPE.Detect_As_Car:
                cardTypeBean = new CardTypeBean(context.getResources().getString(R.string.recognize_as_car), R.drawable.recognize_car);
                break;
            case LENS_OBJECT_RECOGNIZE_TYPE.Detect_As_Plant:
                cardTypeBean = new CardTypeBean(context.getResources().getString(R.string.recognize_as_plant), R.drawable.recognize_plant);
                break;
            case LENS_OBJECT_RECOGNIZE_TYPE.Detect_As_Other:
                cardTypeBean = new CardTypeBean(context.getResources().getString(R.string.recognize_as_others), R.drawable.recognize_normal);
                break;
            case LENS_OBJECT_RECOGNIZE_TYPE.Detect_As_Dish:
                cardTypeBean = new CardTypeBean(context.getResources().getString(R.string.recognize_as_dish), R.drawable.recognize_dishes);
                break;
            case LENS_OBJECT_RECOGNIZE_TYPE.Detect_As_Star:
                cardTypeBean = new CardTypeBean(context.getResources().getString(R.string.recognize_as_superstar), R.drawable.super_star);
                break;
            case LENS_OBJECT_RECOGNIZE_TYPE.Detect_As_Animal:
                cardTypeBean = new CardTypeBean(context.getResources().getString(R.string.recognize_as_animal), R.drawable.recognize_animal);
                break;
            case LENS_OBJECT_RECOGNIZE_TYPE.Detect_As_Poster:
                cardTypeBean = new CardTypeBean(context.getResources().getString(R.string.recognize_as_poster), R.drawable.recognize_film);
                break;
            case LENS_OBJECT_RECOGNIZE_TYPE.Detect_As_ArtEast:
                cardTypeBean = new CardTypeBean(context.getResources().getString(R.string.recognize_as_arteast), R.drawable.recognize_arteast);
                break;
            case LENS_OBJECT_RECOGNIZE_TYPE.Detect_As_ArtWest:
                cardTypeBean = new CardTypeBean(context.getResources().getString(R.string.recognize_as_arteast), R.drawable.recognize_arteast);
                break;
            case LENS_OBJECT_RECOGNIZE_TYPE.Detect_As_BookCover:
                cardTypeBean = new CardTypeBean(context.getResources().getString(R.string.recognize_as_book), R.drawable.recognize_book);
                break;
            case LENS_OBJECT_RECOGNIZE_TYPE.Detect_As_BusinessCard:
                cardTypeBean = new CardTypeBean(context.getResources().getString(R.string.recognize_as_businesscard), R.drawable.recognize_businesscard);
                break;
        }
        // Holds the bean built by the matching case, or null when no case matched.
        return cardTypeBean;
    }
}
