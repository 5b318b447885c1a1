/*
 * Integer constants that tie named custom view attributes to attribute resource ids. Each int[]
 * under Styleable lists the ids for one view, and each constant named View_attribute holds that
 * attribute's position in the matching array. An array passed to obtainStyledAttributes pairs with
 * its index constants when reading the returned TypedArray. Nothing is computed at run time, and
 * changing an array without updating its indices makes lookups read the wrong attribute.
 */
package com.bralazo.res;

/**
 * Final holder whose only member is the nested Styleable class.
 */
public final class ResourceIds {

    /**
     * Attribute ids of each styleable and the index of each attribute within its array.
     */
    public static final class Styleable {
        /**
         * The only index into AspectRatioImageView, whose array has one entry.
         */
        public static final int AspectRatioImageView_fixlength = 0;
        /**
         * The slot is chosen by the value, not by declaration order: bubble_angle = 4 reads the
         * fifth id, 0x7f010009.
         */
        public static final int BubbleImageView_bubble_angle = 4;
        public static final int BubbleImageView_bubble_arrowHeight = 2;
        public static final int BubbleImageView_bubble_arrowLocation = 5;
        public static final int BubbleImageView_bubble_arrowOffset = 3;
        public static final int BubbleImageView_bubble_arrowTop = 0;
        public static final int BubbleImageView_bubble_arrowWidth = 1;
        /**
         * android_orientation and android_background take indices 0 and 1, the first two array
         * entries; strokeWidth at 3 reads the fourth, 0x7f010002, so these indices do not follow
         * declaration order.
         */
        public static final int CirclePageIndicator_android_background = 1;
        public static final int CirclePageIndicator_android_orientation = 0;
        public static final int CirclePageIndicator_centered = 2;
        public static final int CirclePageIndicator_fillColor = 4;
        public static final int CirclePageIndicator_pageColor = 5;
        public static final int CirclePageIndicator_radius = 6;
        public static final int CirclePageIndicator_snap = 7;
        public static final int CirclePageIndicator_strokeColor = 8;
        public static final int CirclePageIndicator_strokeWidth = 3;
        /**
         * Indices 0 to 2 match the three-entry CmbEditText array.
         */
        public static final int CmbEditText_KeyBoardType = 0;
        public static final int CmbEditText_Length = 1;
        public static final int CmbEditText_isPassword = 2;
        /**
         * Single-entry array, so numColumns is index 0.
         */
        public static final int EaseChatExtendMenu_numColumns = 0;
        public static final int EaseChatMessageList_msgListMyBubbleBackground = 0;
        public static final int EaseChatMessageList_msgListOtherBubbleBackground = 1;
        public static final int EaseChatMessageList_msgListShowUserAvatar = 2;
        public static final int EaseChatMessageList_msgListShowUserNick = 3;
        /**
         * Five indices, 0 to 4, one per EaseContactList entry.
         */
        public static final int EaseContactList_ctsListPrimaryTextColor = 0;
        public static final int EaseContactList_ctsListPrimaryTextSize = 1;
        public static final int EaseContactList_ctsListShowSiderBar = 2;
        public static final int EaseContactList_ctsListInitialLetterBg = 3;
        public static final int EaseContactList_ctsListInitialLetterColor = 4;
        /**
         * Six indices, 0 to 5, matching the six EaseConversationList ids.
         */
        public static final int EaseConversationList_cvsListPrimaryTextColor = 0;
        public static final int EaseConversationList_cvsListSecondaryTextColor = 1;
        public static final int EaseConversationList_cvsListTimeTextColor = 2;
        public static final int EaseConversationList_cvsListPrimaryTextSize = 3;
        public static final int EaseConversationList_cvsListSecondaryTextSize = 4;
        public static final int EaseConversationList_cvsListTimeTextSize = 5;
        public static final int EaseEmojiconMenu_bigEmojiconRows = 0;
        public static final int EaseEmojiconMenu_emojiconColumns = 1;
        /**
         * Indices 0 to 5 cover all six EaseImageView ids in order.
         */
        public static final int EaseImageView_ease_border_color = 0;
        public static final int EaseImageView_ease_border_width = 1;
        public static final int EaseImageView_ease_press_alpha = 2;
        public static final int EaseImageView_ease_press_color = 3;
        public static final int EaseImageView_ease_radius = 4;
        public static final int EaseImageView_ease_shape_type = 5;
        public static final int EaseSwitchButton_switchOpenImage = 0;
        public static final int EaseSwitchButton_switchCloseImage = 1;
        public static final int EaseSwitchButton_switchStatus = 2;
        public static final int EaseTitleBar_titleBarTitle = 0;
        public static final int EaseTitleBar_titleBarLeftImage = 1;
        public static final int EaseTitleBar_titleBarRightImage = 2;
        public static final int EaseTitleBar_titleBarBackground = 3;
        /**
         * The 19 PullToRefresh indices cover 0 through 18 once each; for example
         * ptrAdapterViewBackground at 16 reads 0x7f010042.
         */
        public static final int PullToRefresh_ptrAdapterViewBackground = 16;
        public static final int PullToRefresh_ptrAnimationStyle = 12;
        public static final int PullToRefresh_ptrDrawable = 6;
        public static final int PullToRefresh_ptrDrawableStart = 7;
        public static final int PullToRefresh_ptrDrawableEnd = 8;
        public static final int PullToRefresh_ptrOverScroll = 9;
        public static final int PullToRefresh_ptrSubHeaderTextAppearance = 11;
        public static final int PullToRefresh_ptrHeaderTextAppearance = 10;
        public static final int PullToRefresh_ptrHeaderBackground = 1;
        public static final int PullToRefresh_ptrHeaderSubTextColor = 3;
        public static final int PullToRefresh_ptrHeaderTextColor = 2;
        public static final int PullToRefresh_ptrMode = 4;
        public static final int PullToRefresh_ptrRefreshableViewBackground = 0;
        public static final int PullToRefresh_ptrShowIndicator = 5;
        public static final int PullToRefresh_ptrScrollingWhileRefreshingEnabled = 13;
        public static final int PullToRefresh_ptrListViewExtrasEnabled = 14;
        public static final int PullToRefresh_ptrRotateDrawableWhilePulling = 15;
        public static final int PullToRefresh_ptrDrawableTop = 17;
        public static final int PullToRefresh_ptrDrawableBottom = 18;
        /**
         * Indices 0 to 2 match the three TitleBar ids.
         */
        public static final int TitleBar_title = 0;
        public static final int TitleBar_left_visible = 1;
        public static final int TitleBar_right_visible = 2;
        /**
         * Indices 0 to 5 each name one slot; the title style is 3 and the tab style 4, so slot 3
         * holds 0x7f01004b for the title style.
         */
        public static final int ViewPagerIndicator_vpiCirclePageIndicatorStyle = 0;
        public static final int ViewPagerIndicator_vpiIconPageIndicatorStyle = 1;
        public static final int ViewPagerIndicator_vpiLinePageIndicatorStyle = 2;
        public static final int ViewPagerIndicator_vpiTabPageIndicatorStyle = 4;
        public static final int ViewPagerIndicator_vpiTitlePageIndicatorStyle = 3;
        public static final int ViewPagerIndicator_vpiUnderlinePageIndicatorStyle = 5;

        /**
         * Each array below must keep the order its index constants assume; every array lists its
         * entries in ascending numeric order.
         */
        public static final int[] AspectRatioImageView = {
                0x7f010004
        };
        public static final int[] BubbleImageView = {
                0x7f010005, 0x7f010006, 0x7f010007, 0x7f010008,
                0x7f010009, 0x7f01000a
        };
        /**
         * Nine entries, read through indices 0 to 8.
         */
        public static final int[] CirclePageIndicator = {
                0x010100c4, 0x010100d4, 0x7f010000, 0x7f010002,
                0x7f01000b, 0x7f01000c, 0x7f01000d, 0x7f01000e,
                0x7f01000f
        };
        public static final int[] CmbEditText = {
                0x7f010010, 0x7f010011, 0x7f010012
        };
        public static final int[] EaseChatExtendMenu = {
                0x7f010013
        };
        public static final int[] EaseChatMessageList = {
                0x7f010014, 0x7f010015, 0x7f010016, 0x7f010017
        };
        public static final int[] EaseContactList = {
                0x7f010018, 0x7f010019, 0x7f01001a, 0x7f01001b,
                0x7f01001c
        };
        public static final int[] EaseConversationList = {
                0x7f01001d, 0x7f01001e, 0x7f01001f, 0x7f010020,
                0x7f010021, 0x7f010022
        };
        public static final int[] EaseEmojiconMenu = {
                0x7f010023, 0x7f010024
        };
        public static final int[] EaseImageView = {
                0x7f010025, 0x7f010026, 0x7f010027, 0x7f010028,
                 0x7f010029, 0x7f01002a
        };
        public static final int[] EaseSwitchButton = {
                0x7f01002b, 0x7f01002c, 0x7f01002d
        };
        public static final int[] EaseTitleBar = {
                0x7f01002e, 0x7f01002f, 0x7f010030, 0x7f010031
        };
        /**
         * Nineteen entries; position k holds the id for the PullToRefresh constant whose value is
         * k.
         */
        public static final int[] PullToRefresh = {
                0x7f010032, 0x7f010033, 0x7f010034, 0x7f010035,
                0x7f010036, 0x7f010037, 0x7f010038, 0x7f010039,
                0x7f01003a, 0x7f01003b, 0x7f01003c, 0x7f01003d,
                0x7f01003e, 0x7f01003f, 0x7f010040, 0x7f010041,
                0x7f010042, 0x7f010043, 0x7f010044
        };
        public static final int[] TitleBar = {
                0x7f010045, 0x7f010046, 0x7f010047
        };
        /**
         * Six entries for the indices 0 to 5 above.
         */
        public static final int[] ViewPagerIndicator = {
                0x7f010048, 0x7f010049, 0x7f01004a, 0x7f01004b, 0x7f01004c, 0x7f01004d
        };
    }
}
