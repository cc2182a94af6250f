package com.obvivik.fastfiletransfer.resources;

import com.obvivik.fastfiletransfer.R;
import com.obvivik.fastfiletransfer.util.Resources2;

/**
 * Resource ids as read through {@code Registry.Singletons}: each nested class holds the names the
 * code reads, equal to the matching {@code R} field.
 */
public final class AppResources {
    public static final class Animations {
    }

    public static final class Menus implements Resources2.AppConstants {
    }

    public static final class Drawables {
        public static final int file = R.drawable.file;
        public static final int file_document = R.drawable.file_document;
        public static final int file_excel = R.drawable.file_excel;
        public static final int file_movie = R.drawable.file_movie;
        public static final int file_music = R.drawable.file_music;
        public static final int file_pdf = R.drawable.file_pdf;
        public static final int file_picture = R.drawable.file_picture;
        public static final int file_powerpoint = R.drawable.file_powerpoint;
        public static final int file_word = R.drawable.file_word;
        public static final int folder = R.drawable.folder;
    }

    public static final class Ids implements Resources2.Colors {
        public static final int date = R.id.date;
        public static final int name = R.id.name;
        public static final int selected_box = R.id.selected_box;
        public static final int size = R.id.size;
        public static final int thumbnail = R.id.thumbnail;
    }

    public static final class Strings implements Resources2.Strings, Resources2.StringConstants {
        public static final int app_name = R.string.app_name;
        public static final int could_not_find_app_to_handle_file = R.string.could_not_find_app_to_handle_file;
        public static final int data_picker_page_generic_empty = R.string.data_picker_page_generic_empty;
        public static final int html_download_download_all = R.string.html_download_download_all;
        public static final int html_download_download_all_description = R.string.html_download_download_all_description;
        public static final int html_download_header = R.string.html_download_header;
        public static final int html_download_ios_alert = R.string.html_download_ios_alert;
        public static final int html_download_name_title = R.string.html_download_name_title;
        public static final int html_download_page_title = R.string.html_download_page_title;
        public static final int html_download_pro_version_alert = R.string.html_download_pro_version_alert;
        public static final int html_download_reload = R.string.html_download_reload;
        public static final int html_download_size_title = R.string.html_download_size_title;
        public static final int html_download_top_hint = R.string.html_download_top_hint;
        public static final int html_download_zip = R.string.html_download_zip;
        public static final int html_download_zip_description = R.string.html_download_zip_description;
    }

    public static final class Dimens implements Resources2.DimenRes {
    }

    public static final class Layouts implements Resources2.LayoutConstants {
        public static final int data_picker_dialog_2 = R.layout.data_picker_dialog_2;
        public static final int data_picker_dialog_app_row = R.layout.data_picker_dialog_app_row;
        public static final int data_picker_dialog_media_row = R.layout.data_picker_dialog_media_row;
    }

    public static final class Colors implements Resources2.ColorHolder {
        public static final int accent_color_dark = R.color.accent_color_dark;
        public static final int accent_color_lightest = R.color.accent_color_lightest;
        public static final int accent_color_normal = R.color.accent_color_normal;
        public static final int background_color = R.color.background_color;
        public static final int file_color_document = R.color.file_color_document;
        public static final int file_color_excel = R.color.file_color_excel;
        public static final int file_color_file = R.color.file_color_file;
        public static final int file_color_folder = R.color.file_color_folder;
        public static final int file_color_movie = R.color.file_color_movie;
        public static final int file_color_music = R.color.file_color_music;
        public static final int file_color_pdf = R.color.file_color_pdf;
        public static final int file_color_picture = R.color.file_color_picture;
        public static final int file_color_powerpoint = R.color.file_color_powerpoint;
        public static final int file_color_word = R.color.file_color_word;
        public static final int font_color_white = R.color.font_color_white;
    }

    public static final class Styles {
    }

    public static final class Attributes {
    }

    public static final class Plurals implements Resources2.PluralResources {
    }

    public static final class Raws {
        public static final int index = R.raw.index;
        public static final int item = R.raw.item;
    }

    public static final class Arrays {
    }
}
