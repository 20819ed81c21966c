package com.jalrofen.hydrapocket;

/** Android resource identifiers used by the application. */
public final class R {
    private R() { }

    /** Drawable resource identifiers. */
    public static final class drawable {
        public static int hydra_background_official = 0x7f040000;
        public static int hydra_launcher_foreground = 0x7f040001;
        public static int hydra_logo_official = 0x7f040002;

        private drawable() { }
    }

    /** Mipmap resource identifiers. */
    public static final class mipmap {
        public static int ic_launcher = 0x7f080000;
        public static int ic_launcher_round = 0x7f080001;

        private mipmap() { }
    }

    /** String resource identifiers. */
    public static final class string {
        public static int app_name = 0x7f090001;
        public static int app_tagline = 0x7f090002;
        public static int creation_add_phone = 0x7f09000c;
        public static int creation_cancel = 0x7f09000d;
        public static int creation_change = 0x7f09000e;
        public static int creation_choose_example = 0x7f09000f;
        public static int creation_choose_template = 0x7f090010;
        public static int creation_close = 0x7f090011;
        public static int creation_confirm = 0x7f090012;
        public static int creation_create_tool = 0x7f090013;
        public static int creation_error_empty = 0x7f090014;
        public static int creation_error_generic = 0x7f090015;
        public static int creation_error_limit = 0x7f090016;
        public static int creation_goal_example = 0x7f090017;
        public static int creation_goal_label = 0x7f090018;
        public static int creation_intro = 0x7f090019;
        public static int creation_mode_example = 0x7f09001a;
        public static int creation_mode_example_description = 0x7f09001b;
        public static int creation_mode_template = 0x7f09001c;
        public static int creation_mode_template_description = 0x7f09001d;
        public static int creation_mode_words = 0x7f09001e;
        public static int creation_mode_words_description = 0x7f09001f;
        public static int creation_modules_heading = 0x7f090020;
        public static int creation_remove_field = 0x7f090021;
        public static int creation_review = 0x7f090022;
        public static int creation_show_suggestions = 0x7f090023;
        public static int creation_summary_intro = 0x7f090024;
        public static int creation_title = 0x7f090025;
        public static int creation_tool_name = 0x7f090026;
        public static int creation_will_create = 0x7f090027;
        public static int free_locked_badge = 0x7f09002b;
        public static int free_locked_cta = 0x7f09002c;
        public static int free_locked_message = 0x7f09002d;
        public static int free_locked_title = 0x7f09002e;
        public static int hydra_logo_content_description = 0x7f09002f;
        public static int hydra_renderer_no = 0x7f090030;
        public static int hydra_renderer_search_label = 0x7f090031;
        public static int hydra_renderer_unavailable = 0x7f090032;
        public static int hydra_renderer_yes = 0x7f090033;
        public static int library_back = 0x7f090036;
        public static int library_cancel = 0x7f090037;
        public static int library_copy_prefix = 0x7f090038;
        public static int library_delete = 0x7f090039;
        public static int library_delete_confirm = 0x7f09003a;
        public static int library_delete_message = 0x7f09003b;
        public static int library_delete_title = 0x7f09003c;
        public static int library_duplicate = 0x7f09003d;
        public static int library_empty_message = 0x7f09003e;
        public static int library_empty_title = 0x7f09003f;
        public static int library_error = 0x7f090040;
        public static int library_last_modified = 0x7f090041;
        public static int library_name_label = 0x7f090042;
        public static int library_open = 0x7f090043;
        public static int library_rename = 0x7f090044;
        public static int library_rename_title = 0x7f090045;
        public static int library_save = 0x7f090046;
        public static int library_search = 0x7f090047;
        public static int library_sort_name = 0x7f090048;
        public static int library_sort_recent = 0x7f090049;
        public static int library_title = 0x7f09004a;
        public static int pro_active = 0x7f090086;
        public static int pro_buy = 0x7f090087;
        public static int pro_cancelled = 0x7f090088;
        public static int pro_close = 0x7f090089;
        public static int pro_description = 0x7f09008a;
        public static int pro_error = 0x7f09008b;
        public static int pro_loading_products = 0x7f09008c;
        public static int pro_monthly = 0x7f09008d;
        public static int pro_not_found = 0x7f09008e;
        public static int pro_pending = 0x7f09008f;
        public static int pro_products_unavailable = 0x7f090090;
        public static int pro_purchase_cancelled = 0x7f090091;
        public static int pro_purchase_error = 0x7f090092;
        public static int pro_purchase_pending = 0x7f090093;
        public static int pro_purchase_success = 0x7f090094;
        public static int pro_restore = 0x7f090095;
        public static int pro_restore_error = 0x7f090096;
        public static int pro_restore_loading = 0x7f090097;
        public static int pro_restore_not_found = 0x7f090098;
        public static int pro_restore_success = 0x7f090099;
        public static int pro_retry = 0x7f09009a;
        public static int pro_store_unavailable = 0x7f09009b;
        public static int pro_title = 0x7f09009c;
        public static int pro_yearly = 0x7f09009d;
        public static int runtime_action_failed = 0x7f0900a0;
        public static int runtime_delete_cancel = 0x7f0900a1;
        public static int runtime_delete_confirm = 0x7f0900a2;
        public static int runtime_delete_message = 0x7f0900a3;
        public static int runtime_delete_title = 0x7f0900a4;
        public static int runtime_dialog_ok = 0x7f0900a5;
        public static int runtime_error_date_format = 0x7f0900a6;
        public static int runtime_error_field_invalid = 0x7f0900a7;
        public static int runtime_record_deleted = 0x7f0900a8;
        public static int runtime_record_hint = 0x7f0900a9;
        public static int runtime_record_saved = 0x7f0900aa;
        public static int runtime_record_updated = 0x7f0900ab;
        public static int supernova_active = 0x7f0900b1;
        public static int supernova_body = 0x7f0900b2;
        public static int supernova_checking = 0x7f0900b3;
        public static int supernova_email_empty = 0x7f0900b4;
        public static int supernova_email_hint = 0x7f0900b5;
        public static int supernova_email_invalid = 0x7f0900b6;
        public static int supernova_error = 0x7f0900b7;
        public static int supernova_inactive = 0x7f0900b8;
        public static int supernova_not_linked = 0x7f0900b9;
        public static int supernova_offline = 0x7f0900ba;
        public static int supernova_recheck_button = 0x7f0900bb;
        public static int supernova_unlink_button = 0x7f0900bc;
        public static int supernova_unlinked = 0x7f0900bd;
        public static int supernova_verify_button = 0x7f0900be;
        public static int supernova_where_to_buy = 0x7f0900bf;

        private string() { }
    }

    /** Style resource identifiers. */
    public static final class style {
        public static int Theme_HydraPocket = 0x7f0a000a;

        private style() { }
    }

    /** XML resource identifiers. */
    public static final class xml {
        public static int backup_rules = 0x7f0c0000;
        public static int data_extraction_rules = 0x7f0c0001;
        public static int locales_config = 0x7f0c0002;

        private xml() { }
    }
}
