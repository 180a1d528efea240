/*
 * Fixed tables: service addresses and a contact number, resource names grouped per screen, a list
 * of sound names and a small byte table. Only the first four fields are non-final and can be
 * reassigned at run time; the arrays are final references whose contents can still be changed.
 */
package unnamed;

public final class Strings {

   /**
    * Not final, unlike the tables below.
    */
   public static String homeUrl = "http://wap.developer.example/chipdale";
   public static String portalUrl = "http://wap.portal.example";
   public static String surveyUrl = "http://developer.example/survey/public/survey.php?name=chip_and_dale";
   public static String supportPhone = "+10005550100";
   /**
    * Tile set and object name prefixes per mini-game, named bm and ma as they stand.
    */
   public static final String[] bmTilesetNames = {"bm_ts_beach", "bm_ts_vault", "bm_ts_lab", "bm_ts_park"};
   public static final String[] bmMonsterNames = {"bm_monster_cat", "bm_monster_lizard", "bm_monster_crab", "bm_monster_dog", "bm_monster_bat", "bm_monster_rat"};
   public static final String[] maTilesetNames = {"ma_ts_table", "ma_ts_park"};
   public static final String[] maObjectNames = {"ma_object", "ma_object_2"};
   /**
    * Nine rows of three entries each.
    */
   public static final byte[][] upgradeFrames = new byte[][]{{9, 8, 8}, {11, 10, 10}, {3, 2, 2}, {13, 12, 18}, {11, 10, 10}, {7, 6, 6}, {5, 4, 17}, {1, 0, 16}, {15, 14, 14}};
   /**
    * Each asset list begins with "gui", and all but baseAssets and the comics lists also include
    * "minigame_icons" or city resources before ending with "medals".
    */
   public static final String[] comicsAssets1 = new String[]{"gui", "comics1", "comics2", "medals"};
   public static final String[] comicsAssets3 = new String[]{"gui", "comics3", "medals"};
   public static final String[] cityAssets = new String[]{"gui", "city_ts", "city_house", "city_lab_factory", "city_park_zoo", "city_ship_fatcatcastle", "city_shop_police", "city_skyscraper", "city_beach", "city_cars", "city_street", "city_trees", "city_windmill", "city_icons_plane", "medals"};
   public static final String[] baseAssets = new String[]{"gui", "base_bg", "base_airplane", "minigame_icons", "medals"};
   public static final String[] bmAssets = new String[]{"gui", "bm_bonuses", "bm_hero", "bm_death_hero", "bm_death", "bm_fx", "minigame_icons", "medals"};
   public static final String[] maAssets = new String[]{"gui", "ma_hero", "ma_bonus", "minigame_icons", "medals"};
   public static final String[] hAssets = new String[]{"gui", "h_bg", "h_hero", "h_nuts", "minigame_icons", "medals"};
   /**
    * Eighteen names, sound effects first and the music tracks grouped near the end.
    */
   public static final String[] soundNames = new String[]{"bomb_boom", "barrel_boom", "bm_bonus", "boss_kill", "chip_kill", "food_eat", "money_give", "ma_fail", "nut_boom", "nut_blue", "nut_red", "nut_green", "location_go", "music_map", "music_menu", "music_game_win", "music_level_win", "nut_catch"};
}
