package random.display.hdr;

public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static final int frame=0x7f020000;
        public static final int icon=0x7f020001;
        public static final int next=0x7f020002;
        public static final int no_pic=0x7f020003;
        public static final int woodframe=0x7f020004;
        public static final int zoom_in=0x7f020005;
        public static final int zoom_out=0x7f020006;
    }
    public static final class id {
        public static final int Widget=0x7f070008;
        public static final int admodLayout=0x7f07000d;
        public static final int answerView=0x7f07000c;
        public static final int frameLayout1=0x7f070001;
        public static final int framelayout=0x7f070009;
        public static final int gallery1=0x7f070007;
        public static final int linearLayout=0x7f070000;
        public static final int linearLayout1=0x7f070006;
        public static final int nextButton=0x7f070003;
        public static final int photo=0x7f07000a;
        public static final int puzzleLayout=0x7f07000b;
        public static final int web_image=0x7f070002;
        public static final int zoomInButton=0x7f070004;
        public static final int zoomOutButton=0x7f070005;
    }
    public static final class layout {
        public static final int main=0x7f030000;
        public static final int photoframechooser=0x7f030001;
        public static final int photoframewidget=0x7f030002;
        public static final int puzzle=0x7f030003;
    }
    public static final class raw {
        public static final int providers=0x7f050000;
    }
    public static final class string {
        public static final int app_name=0x7f060000;
        public static final int error_dialog_btn_label=0x7f060001;
        public static final int error_dialog_content=0x7f060002;
        public static final int error_dialog_title=0x7f060003;
        public static final int error_no_puzzle_found=0x7f060019;
        public static final int photo_frame_chooser_title=0x7f060017;
        public static final int photo_processing_label=0x7f060018;
        public static final int photoframe_name=0x7f060010;
        public static final int pic_loading_msg=0x7f060004;
        public static final int play_next_puzzle=0x7f060014;
        public static final int play_puzzle=0x7f060012;
        public static final int save_as_puzzle_src=0x7f060011;
        public static final int save_image_menuitem_label=0x7f060005;
        public static final int save_image_msg=0x7f060006;
        public static final int save_image_path_msg=0x7f060007;
        public static final int sdcard_mount_error_msg=0x7f060008;
        public static final int search_failed_error_msg=0x7f06000f;
        public static final int selected_photo_frame_instruction=0x7f060016;
        public static final int set_wallpaper_error_msg1=0x7f060009;
        public static final int set_wallpaper_error_msg2=0x7f06000a;
        public static final int set_wallpaper_menuitem_label=0x7f06000b;
        public static final int set_wallpaper_msg1=0x7f06000c;
        public static final int set_wallpaper_msg2=0x7f06000d;
        public static final int shared_menu_label=0x7f060015;
        public static final int show_anwser=0x7f060013;
        public static final int title=0x7f06000e;
    }
    public static final class styleable {
        /** Attributes that can be used with a Gallery.
           <p>Includes the following attributes:</p>
           <table>
           <colgroup align="left" />
           <colgroup align="left" />
           <tr><th>Attribute</th><th>Description</th></tr>
           <tr><td><code>{@link #Gallery_android_galleryItemBackground random.display.hdr:android_galleryItemBackground}</code></td><td>The drawable to use as the background for the items.</td></tr>
           </table>
           @see #Gallery_android_galleryItemBackground
         */
        public static final int[] Gallery = {
            0x0101004c
        };
        /**
          <p>This symbol is the offset where the {@link android.R.attr#galleryItemBackground}
          attribute's value can be found in the {@link #Gallery} array.


          <p>Must be a reference to another resource, in the form "<code>@[+][<i>package</i>:]<i>type</i>:<i>name</i></code>"
or to a theme attribute in the form "<code>?[<i>package</i>:][<i>type</i>:]<i>name</i></code>".
                
          @attr name android:galleryItemBackground
        */
        public static final int Gallery_android_galleryItemBackground = 0;
    };
    public static final class xml {
        public static final int photoframewidget=0x7f040000;
    }
}
