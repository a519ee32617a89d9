package com.elvovia.ad.cache;

import org.json.JSONException;

public enum ViewType {
    NONE(0),
    START(1),
    VIEW_THROUGH(2);

    /** Code information that represents this type */
    public final int code;

    ViewType(int code) {
        this.code = code;
    }

    /**
     * Search a type by code.
     *
     * @param code code to search
     * @return an instance of this type
     * @throws JSONException if there is no type that matches the search code
     */
    public static ViewType fromCode(int code) throws JSONException {
        // Unlike the other enums here, an unknown code throws a JSONException, so callers parsing
        // JSON can handle it with their other parse failures.
        switch (code) {
            case 0:
                return NONE;
            case 1:
                return START;
            case 2:
                return VIEW_THROUGH;
            default:
                throw new JSONException("Unsupported type: " + String.valueOf(code));
        }
    }
}
