/*
 * Holds a fixed table of small icons, each linking a bracketed tag, a drawable resource name, a
 * bracketed label and a short alias code. The static emojis array is the only data source.
 * getVisibleCount() caps the shown entries at 49, and replaceEmojiTags() rewrites every tag or
 * alias found in a string to that entry's label. Many later entries share the default tag,
 * resource and label and differ only in alias, so each of those aliases still turns into a label.
 */
package common.ui;

public class Emoji{

	/** 小图标标志，显示为 [/xx] */
	public String tag = "";
	/** 小图标标签，显示为 [表示] */
	public String label = "";
	/** 小图标别名 */
	public String alias = "";
	/** 小图标的 res 名字，在 res/drawable 目录下面可以查到 */
	public String resourceName = "";
	/** 小图标在列表中的位置索引 */
	public int index = 0;
	
	/**
	 * Arguments come in the order tag, resource, label, alias, which is not the order of the
	 * fields above. index is not set here and stays 0.
	 */
	public Emoji(String aTag, String aResourceName, String aLabel, String aAlias){
		tag = aTag;
		resourceName = aResourceName;
		label = aLabel;
		alias = aAlias;
	}
	
	/**
	 * Position matters: the first 48 entries each have their own tag and resource, and the 49th is
	 * the first default entry, so the visible 49 are those 48 icons plus one default. Later
	 * entries mostly reuse the default tag, resource and label; one reuses the heart entry with a
	 * second alias.
	 */
	public static Emoji[] emojis = new Emoji[]{
		new Emoji("[/weixiao]", "emo_01weixiao", "[微笑]", "/::)"),
		new Emoji("[/piezui]", "emo_02piezui", "[撇嘴]", "/::~"),
		new Emoji("[/se]", "emo_03se", "[色]", "/::B"),
		new Emoji("[/tianrandai]", "emo_04tianrandai", "[天然呆]", "/::|"),
		new Emoji("[/deyi]", "emo_05deyi", "[得意]", "/:8-)"),
		new Emoji("[/kuqi]", "emo_06kuqi", "[哭泣]", "/::<"),
		new Emoji("[/haixiu]", "emo_07haixiu", "[害羞]", "/::$"),
		new Emoji("[/bizui]", "emo_08bizui", "[闭嘴]", "/::X"),
		new Emoji("[/kunle]", "emo_09kunle", "[困了]", "/::Z"),
		new Emoji("[/daku]", "emo_10daku", "[大哭]", "/::'("),
		new Emoji("[/maimeng]", "emo_11maimeng", "[卖萌]", "/::-|"),
		new Emoji("[/fennu]", "emo_12fennu", "[愤怒]", "/::@"),
		new Emoji("[/tiaopi]", "emo_13tiaopi", "[调皮]", "/::P"),
		new Emoji("[/ciya]", "emo_14ciya", "[呲牙]", "/::D"),
		new Emoji("[/dihan]", "emo_15dihan", "[滴汗]", "/:--b"),
		new Emoji("[/zhuakuang]", "emo_16zhuakuang", "[抓狂]", "/::Q"),
		new Emoji("[/wuyu]", "emo_17wuyu", "[无语]", "/:noword"),
		new Emoji("[/jingxia]", "emo_18jingxia", "[惊吓]", "/::!"),
		new Emoji("[/outu]", "emo_19outu", "[呕吐]", "/::T"),
		new Emoji("[/touxiao]", "emo_20touxiao", "[偷笑]", "/:,@P"),
		new Emoji("[/keai]", "emo_21keai", "[可爱]", "/::>"),
		new Emoji("[/shengqi]", "emo_22shengqi", "[生气]", "/::8"),
		new Emoji("[/daxiao]", "emo_23daxiao", "[大笑]", "/:hug"),
		new Emoji("[/zhouma]", "emo_24zhouma", "[咒骂]", "/::-S"),
		new Emoji("[/yiwen]", "emo_25yiwen", "[疑问]", "/:?"),
		new Emoji("[/tanqi]", "emo_26tanqi", "[叹气]", "/:bad"),
		new Emoji("[/mihu]", "emo_27mihu", "[迷糊]", "/:,@@"),
		new Emoji("[/buhuiba]", "emo_28buhuiba", "[不会吧]", "/:no"),
		new Emoji("[/zaijian]", "emo_29zaijian", "[再见]", "/:bye"),
		new Emoji("[/koubi]", "emo_30koubi", "[抠鼻]", "/:dig"),
		new Emoji("[/guzhang]", "emo_31guzhang", "[鼓掌]", "/:handclap"),
		new Emoji("[/juezui]", "emo_32juezui", "[撅嘴]", "/:&-("),
		new Emoji("[/huaixiao]", "emo_33huaixiao", "[坏笑]", "/:B-)"),
		new Emoji("[/qinqin]", "emo_34qinqin", "[亲亲]", "/::*"),
		new Emoji("[/guilian]", "emo_35guilian", "[鬼脸]", "/:!!!"),
		new Emoji("[/bishi]", "emo_36bishi", "[鄙视]", "/:>-|"),
		new Emoji("[/ye]", "emo_37ye", "[耶]", "/:@@"),
		new Emoji("[/qiangda]", "emo_38qiangda", "[强大]", "/:strong"),
		new Emoji("[/ruo]", "emo_39ruo", "[弱]", "/:weak"),
		new Emoji("[/woshou]", "emo_40woshou", "[握手]", "/:share"),
		new Emoji("[/OK]", "emo_41ok", "[OK]", "/:ok"),
		new Emoji("[/shengli]", "emo_42shengli", "[胜利]", "/:v"),
		new Emoji("[/meiguihua]", "emo_43meiguihua", "[玫瑰]", "/:rose"),
		new Emoji("[/diaoxie]", "emo_44diaoxie", "[凋谢]", "/:fade"),
		new Emoji("[/hongchun]", "emo_45hongchun", "[红唇]", "/:showlove"),
		new Emoji("[/xin]", "emo_46xin", "[心]", "/:love"),
		new Emoji("[/xinsui]", "emo_47xinsui", "[心碎]", "/:break"),
		new Emoji("[/dangao]", "emo_48dangao", "[蛋糕]", "/:cake"),
		new Emoji("[/quesheng]", "emo_49quesheng", "[缺省]", "@-D"),
		new Emoji("[/quesheng]", "emo_49quesheng", "[缺省]", "@/:,"), 
		new Emoji("[/quesheng]", "emo_49quesheng", "[缺省]", "@!/:"),
		new Emoji("[/quesheng]", "emo_49quesheng", "[缺省]", "@o/:,"),
		new Emoji("[/quesheng]", "emo_49quesheng", "[缺省]", "@o"),
		new Emoji("[/quesheng]", "emo_49quesheng", "[缺省]", "@f"),
		new Emoji("[/quesheng]", "emo_49quesheng", "[缺省]", "@x"),
		new Emoji("[/quesheng]", "emo_49quesheng", "[缺省]", "/:8*"),
		new Emoji("[/quesheng]", "emo_49quesheng", "[缺省]", "/:pd"),
		new Emoji("[/quesheng]", "emo_49quesheng", "[缺省]", "/:<W>"),
		new Emoji("[/quesheng]", "emo_49quesheng", "[缺省]", "/:beer"),
		new Emoji("[/quesheng]", "emo_49quesheng", "[缺省]", "/:basketb"),
		new Emoji("[/quesheng]", "emo_49quesheng", "[缺省]", "/:coffee"),
		new Emoji("[/quesheng]", "emo_49quesheng", "[缺省]", "/:eat"),
		new Emoji("[/quesheng]", "emo_49quesheng", "[缺省]", "/:pig"),
		new Emoji("[/quesheng]", "emo_49quesheng", "[缺省]", "/:<L>"),
		new Emoji("[/quesheng]", "emo_49quesheng", "[缺省]", "/:jump"),
		new Emoji("[/quesheng]", "emo_49quesheng", "[缺省]", "/:shake"),
		new Emoji("[/quesheng]", "emo_49quesheng", "[缺省]", "/:<O>"),
		new Emoji("[/quesheng]", "emo_49quesheng", "[缺省]", "/:circle"),
		new Emoji("[/quesheng]", "emo_49quesheng", "[缺省]", "/:kotow"),
		new Emoji("[/quesheng]", "emo_49quesheng", "[缺省]", "/:turn"),
		new Emoji("[/quesheng]", "emo_49quesheng", "[缺省]", "/:skip"),
		new Emoji("[/quesheng]", "emo_49quesheng", "[缺省]", "/:oY"),
		new Emoji("[/quesheng]", "emo_49quesheng", "[缺省]", "/:@)"),
		new Emoji("[/quesheng]", "emo_49quesheng", "[缺省]", "/:jj"),
		new Emoji("[/quesheng]", "emo_49quesheng", "[缺省]", "/::O"),
		new Emoji("[/quesheng]", "emo_49quesheng", "[缺省]", "/::("),
		new Emoji("[/quesheng]", "emo_49quesheng", "[缺省]", "/::+"),
		new Emoji("[/quesheng]", "emo_49quesheng", "[缺省]", "/::L"),
		new Emoji("[/quesheng]", "emo_49quesheng", "[缺省]", "/:,"),
		new Emoji("[/quesheng]", "emo_49quesheng", "[缺省]", "/::d"),
		new Emoji("[/quesheng]", "emo_49quesheng", "[缺省]", "/::,"),
		new Emoji("[/quesheng]", "emo_49quesheng", "[缺省]", "/::g"),
		new Emoji("[/quesheng]", "emo_49quesheng", "[缺省]", "/:xx"),
		new Emoji("[/quesheng]", "emo_49quesheng", "[缺省]", "/:|-)"),
		new Emoji("[/quesheng]", "emo_49quesheng", "[缺省]", "/:P-)"),
		new Emoji("[/quesheng]", "emo_49quesheng", "[缺省]", "/:P-("),
		new Emoji("[/quesheng]", "emo_49quesheng", "[缺省]", "/::'|"),
		new Emoji("[/quesheng]", "emo_49quesheng", "[缺省]", "/:X-)"),
		new Emoji("[/quesheng]", "emo_49quesheng", "[缺省]", "/:<@"),
		new Emoji("[/quesheng]", "emo_49quesheng", "[缺省]", "/:wipe"),
		new Emoji("[/quesheng]", "emo_49quesheng", "[缺省]", "/::-O"),
		new Emoji("[/quesheng]", "emo_49quesheng", "[缺省]", "/:oo"),
		new Emoji("[/quesheng]", "emo_49quesheng", "[缺省]", "/:@>"),
		new Emoji("[/quesheng]", "emo_49quesheng", "[缺省]", "/:@x"),
		new Emoji("[/quesheng]", "emo_49quesheng", "[缺省]", "/:shit"),
		new Emoji("[/quesheng]", "emo_49quesheng", "[缺省]", "/:moon"),
		new Emoji("[/quesheng]", "emo_49quesheng", "[缺省]", "/:li"),
		new Emoji("[/quesheng]", "emo_49quesheng", "[缺省]", "/:sun"),
		new Emoji("[/quesheng]", "emo_49quesheng", "[缺省]", "/:bome"),
		new Emoji("[/quesheng]", "emo_49quesheng", "[缺省]", "/:gift"),
		new Emoji("[/quesheng]", "emo_49quesheng", "[缺省]", "/:kn"),
		new Emoji("[/quesheng]", "emo_49quesheng", "[缺省]", "/:footb"),
		new Emoji("[/xin]", "emo_46xin", "[心]", "/:heart"),
		new Emoji("[/quesheng]", "emo_49quesheng", "[缺省]", "/:ladybug"),
		new Emoji("[/quesheng]", "emo_49quesheng", "[缺省]", "/:lvu"),
	};
	
	//最多只显示前 49 个表情
	public static int getVisibleCount(){
		// The table holds more than 49 entries, so this now returns 49; a shorter table would
		// return its own length.
		return Math.min(49, emojis.length);
		
	}
	
	//将文本中的表情标志和别名替换为标签文字
	public static String replaceEmojiTags( String text ){
		// Null and empty text are returned unchanged.
		if( text == null || text.length() == 0 )
			return text;
		// Each replacement runs on the result of the earlier ones. A longer code such as "/:,@P"
		// must therefore come before a shorter code it contains, such as "/:,", as the table
		// already has it. A repeated tag is replaced by its first entry, so later copies change
		// nothing.
		for( int i = 0; i < emojis.length; i++ ){
			if( emojis[i] == null )
				continue;
			// Empty codes are skipped because String.replace with an empty target would insert the
			// label between every character.
			if( emojis[i].tag != null && emojis[i].tag.length() > 0 )
				text = text.replace(emojis[i].tag, emojis[i].label);
			if( emojis[i].alias != null && emojis[i].alias.length() > 0 )
				text = text.replace(emojis[i].alias, emojis[i].label);
		}
		
		return text;
	}
	
}
