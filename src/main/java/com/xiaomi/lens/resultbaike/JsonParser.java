/*
 * Base for JSON parsers that either map the string with Gson to the class named as the subclass's
 * type argument, or hand it to customParse when built with defaultParse false.
 */
package com.xiaomi.lens.resultbaike;

import com.google.gson.Gson;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

public abstract class JsonParser<O> implements Parser<O>{
    
    Class<O> entityClass;
    
    boolean defaultParse = true;
    
    public JsonParser(boolean defaultParse) {
        this.defaultParse = defaultParse;
    }

    public JsonParser() {
        this(true);
    }
    
    @SuppressWarnings("unchecked")
    private void setEntityClass() {
        // Works only when the concrete class directly extends JsonParser with a type, e.g. extends
        // JsonParser<BaikeBean> yields BaikeBean; otherwise entityClass stays unset.
        Type mySuperClass = getClass().getGenericSuperclass();
        if (mySuperClass instanceof ParameterizedType) {
            entityClass = (Class<O>) ((ParameterizedType) mySuperClass)
                    .getActualTypeArguments()[0];
        }
    }
    
    @SuppressWarnings("unchecked")
    @Override
    public O parse(String json) {
        O entity = null;
        if (defaultParse) {
            setEntityClass();
            try {
                entity = new Gson().fromJson(json, entityClass);
            } catch (Exception e) {
                // Gson errors are swallowed and parse returns null.
                e.printStackTrace();
            }
        } else {
            entity = customParse(json);
        }
        return entity;
    }

    public O customParse(String json) {
        // Subclasses that pass false must override this, or parse always returns null.
        return null;
    }
}
