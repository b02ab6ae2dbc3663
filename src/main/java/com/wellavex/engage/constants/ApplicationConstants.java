package com.wellavex.engage.constants;

public class ApplicationConstants {

    /**
     * Document extensions, in lower case, whose links are handed to a viewer app.
     */
    public static final String[] ALLOWED_FILE_EXT = {"pdf", "doc", "docx", "xls", "xlsx", "ppt", "pptx", "txt"};
}
