/*
 * Turns message text into a Spannable in which emoticon codes, typed faces and Unicode emoji are
 * drawn as images or enlarged, and finds the drawable id of the first code in a string. Three
 * index-aligned arrays feed a static map from code text to drawable resource. A static, ordered
 * list of regexes is built once when the class loads. getEmotifiedText may first split a message
 * at its first newline and its last "<rs/>" marker into a styled quoted block and a reply. It then
 * runs every pattern over the text, looks each match up in the map and attaches an ImageSpan;
 * small targets are resampled in two passes weighted by BSplineFilter. getFirstEmoId walks the
 * same patterns and map but only returns an id.
 */
package com.misatix.android.billionairapp;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.text.style.QuoteSpan;
import android.text.style.RelativeSizeSpan;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Has no instance state; both methods read only the static tables that the static initializer
 * fills the first time the class is used.
 */
public class EmojiSupport {

	/**
	 * Colon codes paired by index with mEmoPics: the static block maps mEmoColonStrings[i] to
	 * mEmoPics[i] for every index of mEmoPics. An entry added or removed here must be added or
	 * removed at the same position there. This array must also be at least as long as mEmoPics, or
	 * class initialization throws ArrayIndexOutOfBoundsException.
	 */
	static final String[] mEmoColonStrings = {
		":smile:",
		":sad:",
		":cry:",
		":grinning:",
		":laughing:",
		":bowie:",
		":anger:",
		":crazy:",
		":coffee:",
		":explode:",
		":in_love:",
		":mmm:",
		":shh:",
		":ready_to_bed:",
		":watching:",
		":wink:",
		":confused:",
		":love:",
		":o:",
		":yammy:",
		":yawn:",
		":vaaa:",
		":sick:",
		":sleeping:",
		":starving:",
		":wink2:",
		":read:",
		":laugh2:",
		":cool:",
		":dad:",
		":envy:",
		":kiss:",
		":heart_eyes:",
		":vampire:",
		":hug:",
		":bitcoin1:",
		":bitcoin2:",
		":bitcoin3:",
		":dollar1:",
		":dollar2:",
		":dollar3:",
		":hawaii:",
		":golf:",
		":tennis:",
		":fish:",
		":snorkel:",
		":walking:",
		":beard:",
		":superman:",
		":spiderman1:",
		":hair1:",
		":hair2:",
		":cold:",
		":party3:",
		":party2:",
		":party1:",
		":reindeer:",
		":santa3:",
		":santa2:",
		":santa1:",
		":cool2:",
		":bye:",
		":good:",
		":good2:",
		":good3:",
		":pilot:",
		":pilot2:",
		":pilot3:",
		":pilot4:",
		":stewardess_eurowings:",
		":stewardess_eurowing2:",
		":stewardess_lufthansa:",
		":stewardess_lufthansa2:",
		":stewardess_asia:",
		":captain:",
		":sailor:",
		":cap1:",
		":helmet1:",
		":helmet2:",
		":home_office:",
		":home_office2:",
		":phoned:",
		":mobile:",
		":cry1:",
		":cry2:",
		":cry3:",
		":tears:",
		":student:",
		":business:",
		":business2:",
		":business3:",
		":won:",
		":need_dentist:",
		":damnit:",
		":lets_eat:",
		":tasty:",
		":little:",
		":jealous:",
		":angry1:",
		":angry2:",
		":angry3:",
		":angry4:",
		":angry5:",
		":angry6:",
		":provocation1:",
		":provocation2:",
		":against:",
		":clap:",
		":fingerpoint:",
		":handshake:",
		":silence:",
		":scale:",
		":yay:",
		":disgusting:",
		":thinking:",
		":whistling:",
		":summer:",
		":drunk:",
		":broken_heart:",
		":ghost:",
		":eat:",
		":boo:",
		":corona1:",
		":corona2:",
		":doctor:",
		":enough:",
		":explosion:",
		":gift:",
		":glasses:",
		":goodbye:",
		":he:",
		":oh:",
		":gun:",
		":knife:",
		":mask:",
		":mask2:",
		":heart1:",
		":heart2:",
		":heart3:",
		":mua:",
		":mua_kiss:",
		":mua_kiss2:",
		":nurse:",
		":om:",
		":pillow:",
		":pillow2:",
		":proffessor:",
		":rain:",
		":scare:",
		":shy:",
		":shy2:",
		":spring:",
		":spring2:",
		":sunglass_sun:",
		":sunglass_star:",
		":sunglass_flower:",
		":sunglass_heart:",
		":sunglass2:",
		":thumb_up:",
		":time1:",
		":wine:",
		":beer1:",
		":beer2:",
		":wink3:",
		":wipe:",
		":fear:",
		":wish:",

		":b_smile:",
		":b_sad:",
		":b_tear:",
		":b_happy:",
		":b_laugh:",
		":b_bowie:",
		":b_anger:",
		":b_crazy:",
		":b_coffee:",
		":b_explode:",
		":b_inlove:",
		":b_mmm:",
		":b_no_talk:",
		":b_ready_to_bed:",
		":b_watch:",
		":b_wink:",
		":b_wonder:",
		":b_love:",
		":b_o:",
		":b_yammy:",
		":b_yawn:",
		":b_vaaa:",
		":b_sick:",
		":b_sleeping:",
		":b_starving:",
		":b_wink2:",
		":b_read:",
		":b_laugh2:",
		":b_cool:",
		":b_dad:",
		":b_mom:",
		":b_envy:",
		":b_kiss:",
		":b_girl:",
		":b_cupid:",
		":b_heart:",
		":b_st_patrick:",
		":b_easter:",
		":b_bunny:",
		":b_pumpkin:",
		":b_halloween1:",
		":b_halloween2:",
		":b_halloween3:",
		":b_halloween4:",
		":b_vampire:",
		":b_indian_smile:",
		":b_indian_smile2:",
		":b_arabic_smile:",
		":b_geisha:",
		":b_musou:",
		":b_samurai:",
		":b_thai:",
		":b_chinese:",
		":b_chinese2:",
		":b_b_kiss:",
		":b_b_bored:",
		":b_b_wink:",

		":blonde_anger:",
		":blonde_cool:",
		":blonde_cry:",
		":blonde_in_love:",
		":blonde_kiss:",
		":blonde_notalk:",
		":blonde_o:",
		":blonde_sad:",
		":blonde_smile:",
		":blonde_wonder:",

		":g_kali:",
		":g_laugh:",
		":g_look:",
		":g_o:",
		":g_sad:",
		":g_smile:",
		":g_smile2:",
		":g_wink:",
		":g_wink2:",
		":g_yawn:",

		":india_kali:",
		":india_laugh:",
		":india_look:",
		":india_oy:",
		":india_sad:",
		":india_smile:",
		":india_smile2:",
		":india_surprised:",
		":india_wink:",
		":india_wink2:",

		":japan_cry:",
		":japan_no_talk:",
		":japan_o:",
		":japan_o2:",
		":japan_o3:",
		":japan_read:",
		":japan_sad:",
		":japan_sad2:",
		":japan_smile:",
		":japan_smile2:",
		":japan_smile3:",
		":japan_smile4:",
		":japan_wink:",
		":japan_yammy:",

		":k_dog_1_natural:",
		":k_dog_2_angry:",
		":k_dog_3_love:",
		":k_dog2_1_natural:",
		":k_dog2_2_play:",
		":k_dog2_3_sad:",

		":g2c_anger:",
		":g2c_bored:",
		":g2c_excited:",
		":g2c_happy:",
		":g2c_in_love:",
		":g2c_kiss:",
		":g2c_laugh:",
		":g2c_laughter:",
		":g2c_o:",
		":g2c_sad:",
		":g2c_smile:",
		":g2c_super_happy:",
		":g2c_wink:",
		":g2c_yawn:",

		":sp_anger:",
		":sp_bored:",
		":sp_excited:",
		":sp_happy:",
		":sp_in_love:",
		":sp_kiss:",
		":sp_laugh:",
		":sp_laughter:",
		":sp_o:",
		":sp_sad:",
		":sp_smile:",
		":sp_super_happy:",
		":sp_wink:",
		":sp_yawn:",

		":sticky_anger:",
		":sticky_bowie:",
		":sticky_coffee:",
		":sticky_cool:",
		":sticky_crazy:",
		":sticky_cry:",
		":sticky_dad:",
		":sticky_envy:",
		":sticky_explode:",
		":sticky_grin:",
		":sticky_in_love:",
		":sticky_kiss:",
		":sticky_laugh:",
		":sticky_laugh_glass:",
		":sticky_love:",
		":sticky_mmm:",
		":sticky_notalk:",
		":sticky_o:",
		":sticky_read:",
		":sticky_ready_to_bed:",
		":sticky_sad:",
		":sticky_sick:",
		":sticky_sleeping:",
		":sticky_smile:",
		":sticky_starving:",
		":sticky_vaaa:",
		":sticky_valentines_heart:",
		":sticky_vampire:",
		":sticky_watch:",
		":sticky_wink:",
		":sticky_wink_tongue:",
		":sticky_wonder:",
		":sticky_yammy:",
		":sticky_yawn:",

		":woman_anger:",
		":woman_bowie:",
		":woman_coffee:",
		":woman_cool:",
		":woman_crazy:",
		":woman_cry:",
		":woman_envy:",
		":woman_explode:",
		":woman_grin:",
		":woman_kiss:",
		":woman_love:",
		":woman_smile:",

		":girlpink:",

		":envypink:",
		":kisspink:",
		":inlovepink:"
	};

	/**
	 * Follows the order of mEmoColonStrings, but its first four entries are the typed faces ":-)",
	 * ":-(", ":'(" and ":-D". The static block maps these to the drawables at indexes 0 to 3 of
	 * mEmoPics (smile, sad, cry, grin), so each still resolves to the picture at its own position.
	 */
	static final String[] mEmoDefaultStrings = {
		":-)",
		":-(",
		":'(",
		":-D",
		":laughing:",
		":bowie:",
		":anger:",
		":crazy:",
		":coffee:",
		":explode:",
		":in_love:",
		":mmm:",
		":shh:",
		":ready_to_bed:",
		":watching:",
		":wink:",
		":confused:",
		":love:",
		":o:",
		":yammy:",
		":yawn:",
		":vaaa:",
		":sick:",
		":sleeping:",
		":starving:",
		":wink2:",
		":read:",
		":laugh2:",
		":cool:",
		":dad:",
		":envy:",
		":kiss:",
		":heart_eyes:",
		":vampire:",
		":hug:",
		":bitcoin1:",
		":bitcoin2:",
		":bitcoin3:",
		":dollar1:",
		":dollar2:",
		":dollar3:",
		":hawaii:",
		":golf:",
		":tennis:",
		":fish:",
		":snorkel:",
		":walking:",
		":beard:",
		":superman:",
		":spiderman1:",
		":hair1:",
		":hair2:",
		":cold:",
		":party3:",
		":party2:",
		":party1:",
		":reindeer:",
		":santa3:",
		":santa2:",
		":santa1:",
		":cool2:",
		":bye:",
		":good:",
		":good2:",
		":good3:",
		":pilot:",
		":pilot2:",
		":pilot3:",
		":pilot4:",
		":stewardess_eurowings:",
		":stewardess_eurowing2:",
		":stewardess_lufthansa:",
		":stewardess_lufthansa2:",
		":stewardess_asia:",
		":captain:",
		":sailor:",
		":cap1:",
		":helmet1:",
		":helmet2:",
		":home_office:",
		":home_office2:",
		":phoned:",
		":mobile:",
		":cry1:",
		":cry2:",
		":cry3:",
		":tears:",
		":student:",
		":business:",
		":business2:",
		":business3:",
		":won:",
		":need_dentist:",
		":damnit:",
		":lets_eat:",
		":tasty:",
		":little:",
		":jealous:",
		":angry1:",
		":angry2:",
		":angry3:",
		":angry4:",
		":angry5:",
		":angry6:",
		":provocation1:",
		":provocation2:",
		":against:",
		":clap:",
		":fingerpoint:",
		":handshake:",
		":silence:",
		":scale:",
		":yay:",
		":disgusting:",
		":thinking:",
		":whistling:",
		":summer:",
		":drunk:",
		":broken_heart:",
		":ghost:",
		":eat:",
		":boo:",
		":corona1:",
		":corona2:",
		":doctor:",
		":enough:",
		":explosion:",
		":gift:",
		":glasses:",
		":goodbye:",
		":he:",
		":oh:",
		":gun:",
		":knife:",
		":mask:",
		":mask2:",
		":heart1:",
		":heart2:",
		":heart3:",
		":mua:",
		":mua_kiss:",
		":mua_kiss2:",
		":nurse:",
		":om:",
		":pillow:",
		":pillow2:",
		":proffessor:",
		":rain:",
		":scare:",
		":shy:",
		":shy2:",
		":spring:",
		":spring2:",
		":sunglass_sun:",
		":sunglass_star:",
		":sunglass_flower:",
		":sunglass_heart:",
		":sunglass2:",
		":thumb_up:",
		":time1:",
		":wine:",
		":beer1:",
		":beer2:",
		":wink3:",
		":wipe:",
		":fear:",
		":wish:",
		":b_smile:",
		":b_sad:",
		":b_tear:",
		":b_happy:",
		":b_laugh:",
		":b_bowie:",
		":b_anger:",
		":b_crazy:",
		":b_coffee:",
		":b_explode:",
		":b_inlove:",
		":b_mmm:",
		":b_no_talk:",
		":b_ready_to_bed:",
		":b_watch:",
		":b_wink:",
		":b_wonder:",
		":b_love:",
		":b_o:",
		":b_yammy:",
		":b_yawn:",
		":b_vaaa:",
		":b_sick:",
		":b_sleeping:",
		":b_starving:",
		":b_wink2:",
		":b_read:",
		":b_laugh2:",
		":b_cool:",
		":b_dad:",
		":b_mom:",
		":b_envy:",
		":b_kiss:",
		":b_girl:",
		":b_cupid:",
		":b_heart:",
		":b_st_patrick:",
		":b_easter:",
		":b_bunny:",
		":b_pumpkin:",
		":b_halloween1:",
		":b_halloween2:",
		":b_halloween3:",
		":b_halloween4:",
		":b_vampire:",
		":b_indian_smile:",
		":b_indian_smile2:",
		":b_arabic_smile:",
		":b_geisha:",
		":b_musou:",
		":b_samurai:",
		":b_thai:",
		":b_chinese:",
		":b_chinese2:",
		":b_b_kiss:",
		":b_b_bored:",
		":b_b_wink:",
		":blonde_anger:",
		":blonde_cool:",
		":blonde_cry:",
		":blonde_in_love:",
		":blonde_kiss:",
		":blonde_notalk:",
		":blonde_o:",
		":blonde_sad:",
		":blonde_smile:",
		":blonde_wonder:",
		":g_kali:",
		":g_laugh:",
		":g_look:",
		":g_o:",
		":g_sad:",
		":g_smile:",
		":g_smile2:",
		":g_wink:",
		":g_wink2:",
		":g_yawn:",
		":india_kali:",
		":india_laugh:",
		":india_look:",
		":india_oy:",
		":india_sad:",
		":india_smile:",
		":india_smile2:",
		":india_surprised:",
		":india_wink:",
		":india_wink2:",
		":japan_cry:",
		":japan_no_talk:",
		":japan_o:",
		":japan_o2:",
		":japan_o3:",
		":japan_read:",
		":japan_sad:",
		":japan_sad2:",
		":japan_smile:",
		":japan_smile2:",
		":japan_smile3:",
		":japan_smile4:",
		":japan_wink:",
		":japan_yammy:",
		":k_dog_1_natural:",
		":k_dog_2_angry:",
		":k_dog_3_love:",
		":k_dog2_1_natural:",
		":k_dog2_2_play:",
		":k_dog2_3_sad:",
		":g2c_anger:",
		":g2c_bored:",
		":g2c_excited:",
		":g2c_happy:",
		":g2c_in_love:",
		":g2c_kiss:",
		":g2c_laugh:",
		":g2c_laughter:",
		":g2c_o:",
		":g2c_sad:",
		":g2c_smile:",
		":g2c_super_happy:",
		":g2c_wink:",
		":g2c_yawn:",
		":sp_anger:",
		":sp_bored:",
		":sp_excited:",
		":sp_happy:",
		":sp_in_love:",
		":sp_kiss:",
		":sp_laugh:",
		":sp_laughter:",
		":sp_o:",
		":sp_sad:",
		":sp_smile:",
		":sp_super_happy:",
		":sp_wink:",
		":sp_yawn:",
		":sticky_anger:",
		":sticky_bowie:",
		":sticky_coffee:",
		":sticky_cool:",
		":sticky_crazy:",
		":sticky_cry:",
		":sticky_dad:",
		":sticky_envy:",
		":sticky_explode:",
		":sticky_grin:",
		":sticky_in_love:",
		":sticky_kiss:",
		":sticky_laugh:",
		":sticky_laugh_glass:",
		":sticky_love:",
		":sticky_mmm:",
		":sticky_notalk:",
		":sticky_o:",
		":sticky_read:",
		":sticky_ready_to_bed:",
		":sticky_sad:",
		":sticky_sick:",
		":sticky_sleeping:",
		":sticky_smile:",
		":sticky_starving:",
		":sticky_vaaa:",
		":sticky_valentines_heart:",
		":sticky_vampire:",
		":sticky_watch:",
		":sticky_wink:",
		":sticky_wink_tongue:",
		":sticky_wonder:",
		":sticky_yammy:",
		":sticky_yawn:",
		":woman_anger:",
		":woman_bowie:",
		":woman_coffee:",
		":woman_cool:",
		":woman_crazy:",
		":woman_cry:",
		":woman_envy:",
		":woman_explode:",
		":woman_grin:",
		":woman_kiss:",
		":woman_love:",
		":woman_smile:",
		":girlpink:",
		":envypink:",
		":kisspink:",
		":inlovepink:"
	};

	/**
	 * Drawable resource ids, each the image for the code at the same index of mEmoColonStrings;
	 * the length of this array decides how many codes the static block loads.
	 */
	static final Integer[] mEmoPics = {
		R.drawable.emo_a_1_smile,
		R.drawable.emo_a_2_sad,
		R.drawable.emo_a_3_cry,
		R.drawable.emo_a_4_grin,
		R.drawable.emo_a_5_laugh,
		R.drawable.emo_a_6_bowie,
		R.drawable.emo_a_7_anger,
		R.drawable.emo_a_8_crazy,
		R.drawable.emo_a_9_coffee,
		R.drawable.emo_a_10_explode,
		R.drawable.emo_a_11_in_love,
		R.drawable.emo_a_12_mmm,
		R.drawable.emo_a_13_notalk,
		R.drawable.emo_a_14_ready_to_bed,
		R.drawable.emo_a_15_watch,
		R.drawable.emo_a_16_wink,
		R.drawable.emo_a_17_wonder,
		R.drawable.emo_a_18_love,
		R.drawable.emo_a_19_o,
		R.drawable.emo_a_20_yammy,
		R.drawable.emo_a_21_yawn,
		R.drawable.emo_a_22_vaaa,
		R.drawable.emo_a_23_sick,
		R.drawable.emo_a_24_sleeping,
		R.drawable.emo_a_25_starving,
		R.drawable.emo_a_26_wink_tongue,
		R.drawable.emo_a_27_read,
		R.drawable.emo_a_28_laugh_glass,
		R.drawable.emo_a_29_cool,
		R.drawable.emo_a_30_dad,
		R.drawable.emo_a_32_envy,
		R.drawable.emo_a_33_kiss,
		R.drawable.emo_a_36_valentines_heart,
		R.drawable.emo_a_45_vampire,
		R.drawable.emo_a_46_hug,
		R.drawable.emo_a_bitcoin1,
		R.drawable.emo_a_bitcoin2,
		R.drawable.emo_a_bitcoin3,
		R.drawable.emo_a_dollar1,
		R.drawable.emo_a_dollar2,
		R.drawable.emo_a_dollar3,
		R.drawable.emo_a_hawai,
		R.drawable.emo_a_golf,
		R.drawable.emo_a_tennis,
		R.drawable.emo_a_fish,
		R.drawable.emo_a_snorkel,
		R.drawable.emo_a_walking,
		R.drawable.emo_a_beard,
		R.drawable.emo_a_superman,
		R.drawable.emo_a_spiderman1,
		R.drawable.emo_a_hair_1,
		R.drawable.emo_a_hair_2,
		R.drawable.emo_a_cold,
		R.drawable.emo_a_party3,
		R.drawable.emo_a_party2,
		R.drawable.emo_a_party1,
		R.drawable.emo_a_reindeer,
		R.drawable.emo_a_santa3,
		R.drawable.emo_a_santa2,
		R.drawable.emo_a_santa1,
		R.drawable.emo_a_cool2,
		R.drawable.emo_a_bye,
		R.drawable.emo_a_good,
		R.drawable.emo_a_good2,
		R.drawable.emo_a_good3,
		R.drawable.emo_a_pilot,
		R.drawable.emo_a_pilot2,
		R.drawable.emo_a_pilot3,
		R.drawable.emo_a_pilot4,
		R.drawable.emo_a_stewardess_eurowings,
		R.drawable.emo_a_stewardess_eurowing2,
		R.drawable.emo_a_stewardess_lufthansa,
		R.drawable.emo_a_stewardess_lufthansa2,
		R.drawable.emo_a_stewardess_asia,
		R.drawable.emo_a_captain,
		R.drawable.emo_a_sailor,
		R.drawable.emo_a_cap1,
		R.drawable.emo_a_helmet1,
		R.drawable.emo_a_helmet2,
		R.drawable.emo_a_home_office,
		R.drawable.emo_a_home_office2,
		R.drawable.emo_a_phoned,
		R.drawable.emo_a_mobile,
		R.drawable.emo_a_cry1,
		R.drawable.emo_a_cry2,
		R.drawable.emo_a_cry3,
		R.drawable.emo_a_tears,
		R.drawable.emo_a_student,
		R.drawable.emo_a_business,
		R.drawable.emo_a_business2,
		R.drawable.emo_a_business3,
		R.drawable.emo_a_won,
		R.drawable.emo_a_need_dentist,
		R.drawable.emo_a_damnit,
		R.drawable.emo_a_lets_eat,
		R.drawable.emo_a_tasty,
		R.drawable.emo_a_little,
		R.drawable.emo_a_jealous,
		R.drawable.emo_a_angry1,
		R.drawable.emo_a_angry2,
		R.drawable.emo_a_angry3,
		R.drawable.emo_a_angry4,
		R.drawable.emo_a_angry5,
		R.drawable.emo_a_angry6,
		R.drawable.emo_a_provocation1,
		R.drawable.emo_a_provocation2,
		R.drawable.emo_a_against,
		R.drawable.emo_a_clap,
		R.drawable.emo_a_finger_point,
		R.drawable.emo_a_handshake,
		R.drawable.emo_a_silence,
		R.drawable.emo_a_scale,
		R.drawable.emo_a_yay,
		R.drawable.emo_a_disgusting,
		R.drawable.emo_a_thinking,
		R.drawable.emo_a_whistling,
		R.drawable.emo_a_summer,
		R.drawable.emo_a_drunk,
		R.drawable.emo_a_broken_heart,
		R.drawable.emo_a_ghost,
		R.drawable.emo_a_eat,
		R.drawable.emo_a_boo,
		R.drawable.emo_a_corona1,
		R.drawable.emo_a_corona2,
		R.drawable.emo_a_doctor,
		R.drawable.emo_a_enough,
		R.drawable.emo_a_explosion,
		R.drawable.emo_a_gift,
		R.drawable.emo_a_glasses,
		R.drawable.emo_a_goodbye,
		R.drawable.emo_a_he,
		R.drawable.emo_a_oh,
		R.drawable.emo_a_gun,
		R.drawable.emo_a_knife,
		R.drawable.emo_a_mask,
		R.drawable.emo_a_mask2,
		R.drawable.emo_a_heart1,
		R.drawable.emo_a_heart2,
		R.drawable.emo_a_heart3,
		R.drawable.emo_a_mua,
		R.drawable.emo_a_mua_kiss,
		R.drawable.emo_a_mua_kiss_2,
		R.drawable.emo_a_nurse,
		R.drawable.emo_a_om,
		R.drawable.emo_a_pillow,
		R.drawable.emo_a_pillow2,
		R.drawable.emo_a_proffessor,
		R.drawable.emo_a_rain,
		R.drawable.emo_a_scare,
		R.drawable.emo_a_shy,
		R.drawable.emo_a_shy2,
		R.drawable.emo_a_spring,
		R.drawable.emo_a_spring2,
		R.drawable.emo_a_sunglass_sun,
		R.drawable.emo_a_sunglass_star,
		R.drawable.emo_a_sunglass_flower,
		R.drawable.emo_a_sunglass_heart,
		R.drawable.emo_a_sunglass2,
		R.drawable.emo_a_thumbup,
		R.drawable.emo_a_time1,
		R.drawable.emo_a_wine,
		R.drawable.emo_a_beer1,
		R.drawable.emo_a_beer2,
		R.drawable.emo_a_wink2,
		R.drawable.emo_a_wipe,
		R.drawable.emo_a_fear,
		R.drawable.emo_a_wish,

		R.drawable.emo_b_1_smile,
		R.drawable.emo_b_2_sad,
		R.drawable.emo_b_3_tear,
		R.drawable.emo_b_4_happy,
		R.drawable.emo_b_5_laugh,
		R.drawable.emo_b_6_bowie,
		R.drawable.emo_b_7_anger,
		R.drawable.emo_b_8_crazy,
		R.drawable.emo_b_9_coffee,
		R.drawable.emo_b_10_explode,
		R.drawable.emo_b_11_inlove,
		R.drawable.emo_b_12_mmm,
		R.drawable.emo_b_13_no_talk,
		R.drawable.emo_b_14_ready_to_bed,
		R.drawable.emo_b_15_watch,
		R.drawable.emo_b_16_wink,
		R.drawable.emo_b_17_wonder,
		R.drawable.emo_b_18_love,
		R.drawable.emo_b_19_o,
		R.drawable.emo_b_20_yammy,
		R.drawable.emo_b_21_yawn,
		R.drawable.emo_b_22_vaaa,
		R.drawable.emo_b_23_sick,
		R.drawable.emo_b_24_sleeping,
		R.drawable.emo_b_25_starving,
		R.drawable.emo_b_26_wink_be,
		R.drawable.emo_b_27_read,
		R.drawable.emo_b_28_laugh_w_glass,
		R.drawable.emo_b_29_cool,
		R.drawable.emo_b_30_dad,
		R.drawable.emo_b_31_mom,
		R.drawable.emo_b_32_envy,
		R.drawable.emo_b_33_kiss,
		R.drawable.emo_b_34_valentines_girl,
		R.drawable.emo_b_35_valentines_cupid,
		R.drawable.emo_b_36_valentines_heart,
		R.drawable.emo_b_37_st_patrick,
		R.drawable.emo_b_38_easter,
		R.drawable.emo_b_39_bunny,
		R.drawable.emo_b_40_pumpkin,
		R.drawable.emo_b_41_halloween_1,
		R.drawable.emo_b_42_halloween_2,
		R.drawable.emo_b_43_halloween_3,
		R.drawable.emo_b_44_halloween_4,
		R.drawable.emo_b_45_vampire,
		R.drawable.emo_b_46_indian_smile,
		R.drawable.emo_b_47_indian_girl_smile,
		R.drawable.emo_b_48_arabic_smile,
		R.drawable.emo_b_49_geisha_smile,
		R.drawable.emo_b_50_sou,
		R.drawable.emo_b_51_samurai,
		R.drawable.emo_b_52_thai_smile,
		R.drawable.emo_b_53_chinese_smile,
		R.drawable.emo_b_54_chinese_girl_smile,
		R.drawable.emo_b_55_b_kiss,
		R.drawable.emo_b_56_b_bored,
		R.drawable.emo_b_57_b_wink,

		R.drawable.emo_blonde_anger,
		R.drawable.emo_blonde_cool,
		R.drawable.emo_blonde_cry,
		R.drawable.emo_blonde_in_love,
		R.drawable.emo_blonde_kiss,
		R.drawable.emo_blonde_notalk,
		R.drawable.emo_blonde_o,
		R.drawable.emo_blonde_sad,
		R.drawable.emo_blonde_smile,
		R.drawable.emo_blonde_wonder,

		R.drawable.emo_g_kali,
		R.drawable.emo_g_laugh,
		R.drawable.emo_g_look,
		R.drawable.emo_g_o,
		R.drawable.emo_g_sad,
		R.drawable.emo_g_smile,
		R.drawable.emo_g_smile2,
		R.drawable.emo_g_wink,
		R.drawable.emo_g_wink_tangue,
		R.drawable.emo_g_yawn,

		R.drawable.emo_india_kali,
		R.drawable.emo_india_laugh,
		R.drawable.emo_india_look,
		R.drawable.emo_india_oy,
		R.drawable.emo_india_sad,
		R.drawable.emo_india_smile,
		R.drawable.emo_india_smile2,
		R.drawable.emo_india_surprised,
		R.drawable.emo_india_wink,
		R.drawable.emo_india_wink_tan,

		R.drawable.emo_japan_cry,
		R.drawable.emo_japan_no_talk,
		R.drawable.emo_japan_o,
		R.drawable.emo_japan_o2,
		R.drawable.emo_japan_o3,
		R.drawable.emo_japan_read,
		R.drawable.emo_japan_sad,
		R.drawable.emo_japan_sad2,
		R.drawable.emo_japan_smile,
		R.drawable.emo_japan_smile2,
		R.drawable.emo_japan_smile3,
		R.drawable.emo_japan_smile4,
		R.drawable.emo_japan_wink,
		R.drawable.emo_japan_yammy,

		R.drawable.emo_k_dog_1_natural,
		R.drawable.emo_k_dog_2_angry,
		R.drawable.emo_k_dog_3_love,
		R.drawable.emo_k_dog2_1_natural,
		R.drawable.emo_k_dog2_2_play,
		R.drawable.emo_k_dog2_3_sad,

		R.drawable.emo_s_anger,
		R.drawable.emo_s_bored,
		R.drawable.emo_s_excited,
		R.drawable.emo_s_happy,
		R.drawable.emo_s_in_love,
		R.drawable.emo_s_kiss,
		R.drawable.emo_s_laugh,
		R.drawable.emo_s_laughter,
		R.drawable.emo_s_o,
		R.drawable.emo_s_sad,
		R.drawable.emo_s_smile,
		R.drawable.emo_s_super_happy,
		R.drawable.emo_s_wink,
		R.drawable.emo_s_yawn,

		R.drawable.emo_sp_angerpink,
		R.drawable.emo_sp_boredpink,
		R.drawable.emo_sp_excitedpink,
		R.drawable.emo_sp_happypink,
		R.drawable.emo_sp_in_lovepink,
		R.drawable.emo_sp_kisspink,
		R.drawable.emo_sp_laughpink,
		R.drawable.emo_sp_laughterpink,
		R.drawable.emo_sp_opink,
		R.drawable.emo_sp_sadpink,
		R.drawable.emo_sp_smilepink,
		R.drawable.emo_sp_super_happypink,
		R.drawable.emo_sp_winkpink,
		R.drawable.emo_sp_yawnpink,

		R.drawable.emo_sticky_anger,
		R.drawable.emo_sticky_bowie,
		R.drawable.emo_sticky_coffee,
		R.drawable.emo_sticky_cool,
		R.drawable.emo_sticky_crazy,
		R.drawable.emo_sticky_cry,
		R.drawable.emo_sticky_dad,
		R.drawable.emo_sticky_envy,
		R.drawable.emo_sticky_explode,
		R.drawable.emo_sticky_grin,
		R.drawable.emo_sticky_in_love,
		R.drawable.emo_sticky_kiss,
		R.drawable.emo_sticky_laugh,
		R.drawable.emo_sticky_laugh_glass,
		R.drawable.emo_sticky_love,
		R.drawable.emo_sticky_mmm,
		R.drawable.emo_sticky_notalk,
		R.drawable.emo_sticky_o,
		R.drawable.emo_sticky_read,
		R.drawable.emo_sticky_ready_to_bed,
		R.drawable.emo_sticky_sad,
		R.drawable.emo_sticky_sick,
		R.drawable.emo_sticky_sleeping,
		R.drawable.emo_sticky_smile,
		R.drawable.emo_sticky_starving,
		R.drawable.emo_sticky_vaaa,
		R.drawable.emo_sticky_valentines_heart,
		R.drawable.emo_sticky_vampire,
		R.drawable.emo_sticky_watch,
		R.drawable.emo_sticky_wink,
		R.drawable.emo_sticky_wink_tongue,
		R.drawable.emo_sticky_wonder,
		R.drawable.emo_sticky_yammy,
		R.drawable.emo_sticky_yawn,

		R.drawable.emo_woman_anger,
		R.drawable.emo_woman_bowie,
		R.drawable.emo_woman_coffee,
		R.drawable.emo_woman_cool,
		R.drawable.emo_woman_crazy,
		R.drawable.emo_woman_cry,
		R.drawable.emo_woman_envy,
		R.drawable.emo_woman_explode,
		R.drawable.emo_woman_grin,
		R.drawable.emo_woman_kiss,
		R.drawable.emo_woman_love,
		R.drawable.emo_woman_smile,

		R.drawable.emo_girlpink,

		R.drawable.emo_z_envy,
		R.drawable.emo_z_kiss,
		R.drawable.emo_z_inlove
	};

	/**
	 * Regexes tried in list order by both public methods. Order matters: an image drawn for a
	 * longer match from an earlier pattern blocks a shorter overlapping match from a later one, as
	 * with ":-))" before ":-)".
	 */
	static final ArrayList<Pattern> patterns = new ArrayList<Pattern>();
	
	/**
	 * Lookup from the exact matched text to a drawable id; a match that is not exactly a key stays
	 * plain text.
	 */
	static final Map<String,Integer> emoticons = new HashMap<String,Integer>();

	static{
		// Bracketed lowercase tags; the lookup below uses group 0, the full match including the
		// brackets.
		patterns.add(Pattern.compile("(\\[emo_[a-z0-9_]+\\])"));
		// Any lowercase word between colons; a match such as ":b:" in "a:b:c" that is not a known
		// code finds no key and is left alone.
		patterns.add(Pattern.compile("(:[a-z0-9_]+:)"));
		// Double-closing faces ":))" and ":-))"; this runs before the single-face pattern, so the
		// longer image claims the range first.
		patterns.add(Pattern.compile(":-?\\)\\)"));
		// Typed faces: ":" or ";", an optional apostrophe, an optional dash, then "(", ")" or "D",
		// so ":'-(" and ";)" both match; a combination with no key, such as ";D", is ignored.
		patterns.add(Pattern.compile("[:;]'?-?[()D]"));
		// Pattern.quote makes the whole text literal, backslashes included, so this matches
		// exactly the key ":\/\)" set below.
		patterns.add(Pattern.compile(Pattern.quote(":\\/\\)")));
		patterns.add(Pattern.compile(Pattern.quote("8-}")));
		patterns.add(Pattern.compile(Pattern.quote(":-[")));
		patterns.add(Pattern.compile(Pattern.quote(":O")));
		// Unicode emoji: a pair of regional indicators, one character from several symbol and
		// pictograph ranges, or a character from "#" to "9" followed by the combining keycap. Each
		// may be followed by a skin-tone modifier, a zero-width joiner with the female sign, and a
		// variation selector. Java regex reads the surrogate pairs in the classes as single code
		// points. This pattern must stay last, because getEmotifiedText enlarges a match only when
		// it comes from the last pattern.
		patterns.add(Pattern.compile("([\\ud83c\\udde6-\\ud83c\\uddff][\\ud83c\\udde6-\\ud83c\\uddff]|[\\ud83c\\udc00-\\ud83c\\udfff]|[\\ud83d\\udc00-\\ud83d\\udfff]|[\\ud83e\\udc00-\\ud83e\\ude95]|[\\u0023-\\u0039]\\ufe0f?\\u20e3|\\u3299|\\u3297|\\u303d|\\u3030|\\u24c2|\\u203c|\\u2049|[\\u25aa-\\u25ab]|\\u25b6|\\u25c0|[\\u25fb-\\u25fe]|\\u00a9|\\u00ae|\\u2122|\\u2139|[\\u2600-\\u26ff]|[\\u2700-\\u27bf]|\\u2b05|\\u2b06|\\u2b07|\\u2b1b|\\u2b1c|\\u2b50|\\u2b55|\\u231a|\\u231b|\\u2328|\\u23cf|[\\u23e9-\\u23f3]|[\\u23f8-\\u23fa]|\\u2934|\\u2935|[\\u2190-\\u21ff])[\\ud83c\\udffb-\\ud83c\\udfff]?(\\u200d\\u2640)?\\ufe0f?"));
		
		// Pairs codes and pictures by index, bounded by mEmoPics, so any code past the end of
		// mEmoPics is never loaded.
		for (int i = 0; i < mEmoPics.length; i++)
			emoticons.put(mEmoColonStrings[i], mEmoPics[i]);
		
		// Extra keys for typed faces, several sharing one picture; ":))" and ":-))" reuse the
		// laugh image and match the double-closing pattern.
		emoticons.put(":))", R.drawable.emo_a_5_laugh);
		emoticons.put(":-))", R.drawable.emo_a_5_laugh);
	  // Dash and dashless forms map to the same picture, because the typed-face pattern treats the
	  // dash as optional.
	  emoticons.put(":-)", R.drawable.emo_a_1_smile);
	  emoticons.put(":)", R.drawable.emo_a_1_smile);
	  emoticons.put(";-)", R.drawable.emo_a_16_wink);
	  emoticons.put(";)", R.drawable.emo_a_16_wink);
	  emoticons.put(":-(", R.drawable.emo_a_2_sad);
	  emoticons.put(":(", R.drawable.emo_a_2_sad);
	  emoticons.put(":'-(", R.drawable.emo_a_3_cry);
	  emoticons.put(":'(", R.drawable.emo_a_3_cry);
	  emoticons.put(":D", R.drawable.emo_a_4_grin);
	  emoticons.put(":-D", R.drawable.emo_a_4_grin);
	  emoticons.put(":\\/\\)", R.drawable.emo_a_6_bowie);
	  emoticons.put("8-}", R.drawable.emo_a_8_crazy);
	  emoticons.put(":-[", R.drawable.emo_a_45_vampire);
	  // Uppercase ":O" is a separate literal key, distinct from the colon code ":o:".
	  emoticons.put(":O", R.drawable.emo_a_19_o);
	}

	/**
	 * Piecewise cubic weighting kernel, symmetric about zero, used by both resampling passes in
	 * getEmotifiedText. Only the relative weights matter, because each pass divides by their sum.
	 */
	public static final class BSplineFilter {

		/**
		 * Half-width of the kernel in source pixels: apply returns 0 at or beyond it, and the
		 * resampling loops visit only source pixels up to this distance from the sample point.
		 */
		public float getSamplingRadius() {
			return 3.0f;
		}

	  /**
	   * Returns the weight for a signed distance x. For example, it is 27 at 0, 6.75 at ±1.5 from
	   * either branch, so the curve is continuous there, and 0 at ±3 and beyond. No weight is ever
	   * negative.
	   */
	  public final float apply(float x) {
	 
	  	float result, temp;

	   	// Mirrors negative distances, which makes the kernel symmetric.
	   	if (x < 0.0f) {
	    		x = -x;
			}

   		// Inner piece 6x³−18x²+27, falling from 27 to 6.75; for example, x = 0.5 gives 0.75 − 4.5
   		// + 27 = 23.25.
   		if (x < 1.5f) {
				result = 6.0f * x * x * x - 18.0f * x * x + 27.0f;
			} else if (x < 3.0f) {
	    		// Outer piece 2(3−x)³; for example, x = 2 gives temp 1 and a result of 2.
	    		temp = 3.0f - x;
	    		result = 2.0f * temp * temp * temp;
			} else {
	    		result = 0.0f;
			}
			
			return result;
	  }
	}

	/**
	 * Builds the displayed Spannable. It picks the visible text, styles a quoted block when one is
	 * present, then attaches an ImageSpan for every pattern match that has a map entry. headerOnly
	 * keeps only the text after the last "<rs/>" marker. size is a target pixel edge. Image spans
	 * use flag 33, SPAN_EXCLUSIVE_EXCLUSIVE, so text typed at their edges is not covered.
	 */
	public static Spannable getEmotifiedText(CharSequence fullString, int size, boolean headerOnly) {

		// The lone-emoticon checks below measure originalString, not spannable.
		CharSequence originalString = fullString;
		// Text containing "<img src" is not parsed; a fixed placeholder is shown instead, which
		// has no newline and nothing the patterns match.
		if (fullString.toString().contains("<img src"))
			originalString = "Memoji ...";
		Spannable spannable = Spannable.Factory.getInstance().newSpannable(originalString);

		// Position of the last marker; the +5 below skips its five characters. Both positions must
		// be above 0, so a marker or newline at index 0 leaves the text unsplit.
		int HeaderStart = originalString.toString().lastIndexOf("<rs/>");
		int firstPass = spannable.toString().indexOf("\n");

		if (HeaderStart > 0 && firstPass > 0) {
			if (headerOnly) {
				// Keeps only what follows the marker; the first line and the quoted part are
				// dropped.
				spannable = SpannableStringBuilder.valueOf(originalString.subSequence(HeaderStart + 5, originalString.length()));
			} else if (HeaderStart > firstPass) {
				// Quoting layout: the first line with its newline, the emotified text between it
				// and the marker, a newline, then the reply. For example, with "Bob\nhi
				// :)<rs/>ok", firstPass is 3 and HeaderStart is 9, so the quote is "Bob\nhi :)",
				// quoteEnd is 9 and "ok" follows. A marker before the first newline fails this
				// test, and the text stays whole with the marker visible.
				SpannableStringBuilder builder = SpannableStringBuilder.valueOf(originalString.subSequence(0, firstPass + 1));
				// The recursive call gets size before the scaling below, and headerOnly false. Its
				// image spans are copied by append. The outer pattern loop later finds the same
				// matches, removes these spans as fully covered and draws new ones.
				builder = builder.append(EmojiSupport.getEmotifiedText(originalString.subSequence(firstPass + 1, HeaderStart), size, false));
				// quoteEnd is taken before the separating newline is appended, so all quote
				// styling stops at the end of the quoted body.
				int quoteEnd = builder.length();
				builder = builder.append("\n");
				spannable = builder.append(originalString.subSequence(HeaderStart + 5, originalString.length()));
				// An opaque red quote stripe and a translucent light-gray background cover the
				// whole quote. The first line gets a pale text color, and the body is drawn at 0.8
				// size. The size span is EXCLUSIVE_INCLUSIVE, so text inserted at quoteEnd also
				// stays small.
				spannable.setSpan(new QuoteSpan(0xFFFF0000), 0, quoteEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				spannable.setSpan(new BackgroundColorSpan(Color.argb(96, 218, 218, 218)), 0, quoteEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				spannable.setSpan(new ForegroundColorSpan(Color.argb(255, 230, 180, 180)), 0, firstPass, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				spannable.setSpan(new RelativeSizeSpan((float) 0.8), firstPass, quoteEnd, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
			}
		}

		// Clamp, then enlarge: sizes under 20 become 20, and sizes under 77 grow by 5/4 with
		// integer division. For example, 10 becomes 20 then 25, 40 becomes 50, and 76 becomes 95;
		// 77 and up stay as given. So only inputs below 40 reach the resample branch.
		if (size < 20) size = 20;
		if (size < 77) size = size * 5 / 4;
		// Patterns run in list order over the same spannable, so spans placed for earlier patterns
		// are seen by later ones.
		for (Pattern pattern : patterns) {
			Matcher matcher = pattern.matcher(spannable);
			while (matcher.find()) {

				// Only for the last (Unicode) pattern: when the match is the whole trimmed text,
				// it is drawn 2.5 times larger. The test compares with the list's last element, so
				// that pattern must stay last.
				if (pattern.equals(patterns.get(patterns.size()-1)) && originalString.toString().trim().length() == matcher.end() - matcher.start()) {
					spannable.setSpan(new RelativeSizeSpan((float) 2.5), matcher.start(), matcher.end(), 33);
				}

				// The lookup uses the full match text; no key means no image.
				Integer id = emoticons.get(matcher.group(0));

				if (id != null) {
					boolean drawId = true;
					// Existing image spans that touch this range decide the outcome. Spans inside
					// the range are removed so this match replaces them. A span reaching outside
					// it keeps its image, and this match is skipped. In ":-))", the double-closing
					// pattern draws 0–4; the typed-face match ":-)" at 0–3 then meets that span
					// ending at 4 and is not drawn. Inside spans removed before such a span is met
					// stay removed.
					ImageSpan[] imgspans = spannable.getSpans(matcher.start(), matcher.end(), ImageSpan.class);
					for (ImageSpan span : imgspans) {
						if (spannable.getSpanStart(span) >= matcher.start() && spannable.getSpanEnd(span) <= matcher.end()) {
							spannable.removeSpan(span);
						} else {
							drawId = false;
							break;
						}
					}

					if(drawId){
						// Decodes without density scaling, so the bitmap keeps the resource's own
						// pixel size, and without subsampling.
						BitmapFactory.Options bmpoptions = new BitmapFactory.Options();
						bmpoptions.inScaled = false;
						bmpoptions.inDensity=240;
						bmpoptions.inSampleSize = 1;
						// The scaled size is always at least 25, so doubling gives at least 50; a
						// lone emoticon therefore always takes the unresampled branch below.
						if (originalString.toString().trim().length() == matcher.end() - matcher.start()) {
							//double emotag size if alone
							size *= 2;
						}
						// Each match decodes its own bitmap, using the resources of
						// App.getContext().
						Bitmap bmp = BitmapFactory.decodeResource(App.getContext().getResources(), id, bmpoptions);

						// Below 50 the image is resampled by hand to size by size pixels; from 50
						// up the decoded bitmap is used as is.
						if (size < 50) {

							int filteredHeight, filteredWidth;
							BSplineFilter filter  = new BSplineFilter();
							
							//halve the intermediate height while it is at least four times the target size
							filteredHeight = 96;
							while ((size * 4) <= filteredHeight) {
								bmpoptions.inSampleSize *= 2;
								filteredHeight /= 2;
							}
							
							// pass1 is the final size-by-size image. filtered is the intermediate,
							// already size wide but still filteredHeight tall, so the work splits
							// into a horizontal pass and then a vertical pass.
							Bitmap pass1 = Bitmap.createBitmap(size, size , Bitmap.Config.ARGB_8888);

				      Bitmap filtered = Bitmap.createBitmap(size, filteredHeight , Bitmap.Config.ARGB_8888);
				      float src;
				      for (int x = 0; x < size; ++x) {
				      	// Maps output column x to a source column: 0 maps to 0, and the scale is
				      	// (filteredHeight − 0.5)/(size − 0.5). With size 25 and height 96, column
				      	// 24 samples at 24 × 95.5 / 24.5 ≈ 93.55.
				      	src = ((float) x) * ((float) (filteredHeight - 0.5)) / ((float) (size - 0.5));
				        for (int y = 0; y < filteredHeight; ++y) {
				          // The first tap is (int)(src − 2.01), clamped at 0. For src 93.55 this
				          // is 91, and the loop takes 91 to 95, stopping below filteredHeight
				          // rather than at 96.55. The weights there are about 0.18, 6.10, 22.55,
				          // 23.90 and 7.45.
				          int fxy = (int) (src - filter.getSamplingRadius() + 0.99f);
				          if (fxy < 0) fxy = 0;
		
				          float filterResponseSum = 0.0f;
				          float red = 0.0f;
				          float green = 0.0f;
				          float blue = 0.0f;
				          float alpha = 0.0f;
				          int rgb = 0;
		
				          // Reads bmp.getPixel(fxy, y) only for columns below filteredHeight.
				          // getPixel throws IllegalArgumentException if the decoded bitmap is
				          // narrower or shorter than filteredHeight, so this branch needs
				          // drawables at least that large.
				          while(fxy <= src + filter.getSamplingRadius() && fxy < filteredHeight){

				          	float frv = filter.apply(fxy - src);
				          	rgb = bmp.getPixel(fxy, y);
		
				          	filterResponseSum += frv;
				          	// getPixel returns an unpremultiplied ARGB int; each channel is
				          	// accumulated separately, with alpha taken from the top byte.
				          	red += frv * ((rgb >> 16) & 0xFF);
				          	green += frv * ((rgb >> 8) & 0xFF);
				          	blue += frv * (rgb & 0xFF);
				          	alpha += frv * ((rgb >> 24) & 0xFF);
				          	fxy += 1;
				        	}
				        	// Dividing by the weight sum gives a weighted average. The tap at
				        	// floor(src) is always visited with a positive weight, so the sum is
				        	// never zero. No weight is negative, so each channel stays within
				        	// 0–255, and the casts round down.
				        	int result = (((int) (alpha / filterResponseSum)) << 24) 
				        						 | (((int) (red / filterResponseSum)) << 16) 
				        						 | (((int) (green / filterResponseSum)) << 8) 
				        						 |  ((int) (blue / filterResponseSum));
									// Fills column x of the intermediate for every row, so the
									// second pass can read whole columns.
									filtered.setPixel(x, y, result);
				    		}
				  		}
		
				      for (int y = 0; y < size; ++y) {
				      	// The second pass uses the same mapping and window as the first, but down
				      	// column x of filtered, producing row y of the final image.
				      	src = ((float) y) * ((float) (filteredHeight - 0.5)) / ((float) (size - 0.5));
				        for (int x = 0; x < size; ++x) {
				          int fxy = (int) (src - filter.getSamplingRadius() + 0.99f);
				          if (fxy < 0) fxy = 0;
		
				          float filterResponseSum = 0.0f;
				          float red = 0.0f;
				          float green = 0.0f;
				          float blue = 0.0f;
				          float alpha = 0.0f;
				          int rgb = 0;
		
				          while(fxy <= src + filter.getSamplingRadius() && fxy < filteredHeight){

				          	float frv = filter.apply(fxy - src);
				          	// Reads the intermediate, whose height is filteredHeight, which
				          	// matches the loop bound.
				          	rgb = filtered.getPixel(x, fxy);
		
				          	filterResponseSum += frv;
				          	red += frv * ((rgb >> 16) & 0xFF);
				          	green += frv * ((rgb >> 8) & 0xFF);
				          	blue += frv * (rgb & 0xFF);
				          	alpha += frv * ((rgb >> 24) & 0xFF);
				          	fxy += 1;
				        	}
				        	int result = (((int) (alpha / filterResponseSum)) << 24) 
				        						 | (((int) (red / filterResponseSum)) << 16) 
				        						 | (((int) (green / filterResponseSum)) << 8) 
				        						 |  ((int) (blue / filterResponseSum));
									pass1.setPixel(x, y, result);
				    		}
				  		}
		
				  		// The span covers exactly the matched characters and draws the image in
				  		// their place; the trailing 0 is ALIGN_BOTTOM.
				  		spannable.setSpan(new ImageSpan(App.getContext(), pass1, 0), matcher.start(), matcher.end(), 33);
				  	} else {
				  		// At 50 and above the picture keeps its decoded pixel size, whatever size
				  		// is.
				  		spannable.setSpan(new ImageSpan(App.getContext(), bmp, 0), matcher.start(), matcher.end(), 33);
				  	}
					}
				}
			}
		}
		// The result is the wrapped input, the quoting builder or the header-only builder; spans
		// were attached in place in each case.
		return spannable;
	}
	
	/**
	 * Returns the id for the earliest pattern in list order that resolves, not the earliest
	 * position in the text. For "hi :( :smile:" it returns the smile picture, because the colon
	 * pattern is tried before typed faces. Only the first match of each pattern is looked up, so
	 * in "a:b: :sad:" the colon pattern stops at ":b:". Returns 0 when nothing resolves.
	 */
	public static int getFirstEmoId(String fullString) {

		// Wraps the string only for matching; no spans are set.
		Spannable spannable = Spannable.Factory.getInstance().newSpannable(fullString);
		for (Pattern pattern : patterns) {
			Matcher matcher = pattern.matcher(spannable);
			if (matcher.find()) {
				Integer id = emoticons.get(matcher.group(0));
				if (id != null) {
					return id;
				}
			}
		}
		return 0;
	}
}
