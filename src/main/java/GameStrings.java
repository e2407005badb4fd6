/**
 * GameStrings - Chinese text strings for the menus, help and character screens.
 */
public final class GameStrings {
    /**
     * Six main-menu labels: start game, high scores, settings, help, about us, exit game.
     */
    public static final String[] mainMenuItems = {
        "开始游戏",
        "高分榜",
        "系统设置",
        "帮助",
        "关于我们",
        "退出游戏"
    };

    /**
     * Two on/off settings: sound and vibration.
     */
    public static final String[] settingItems = {
        "声音",
        "震动"
    };

    /**
     * Four mode names, in the same order as modeDescriptions, so one index picks both a name and
     * its text.
     */
    public static final String[] modeNames = {"争夺金牌", "快速游戏", "战队风云", "愿赌服输"};

    /**
     * Light, middle and heavy weight classes, matching weightDescriptions entry by entry.
     */
    public static final String[] weightNames = {"轻量", "中量", "重量"};

    public static final String[] startOptions = {
        "继续游戏",
        "开始游戏"
    };

    /**
     * Each entry names the character its weight class opens: kangaroo, zebra and alien, the last
     * three entries of characterNames. The /n pairs are a literal slash and n, not escapes.
     */
    public static final String[] weightDescriptions = {
        "轻量级:袋鼠/n 开启./n",
        "中量级: 斑马/n开启./n",
        "重量级: 外星人/n开启./n"
    };

    /**
     * Four help pages: the dodge, punch and block keys; picking up and using items; key 0 for the
     * rage attack; pressing the matching key as each icon reaches the circle.
     */
    public static final String[] controlHelp = {
        "4/左：左躲闪/n6/右：右躲闪/n5：出拳8/下：格挡",
        "移动至道具位置拾取道具/n按2号键或向上键使用道具",
        "按0号键激活怒击",
        "根据给出的图标，当图标移动至圆圈内摁下方向键相应按键，全部摁对释放怒击"
    };

    public static final String[] modeDescriptions = {
        "-|-争夺金牌：/n/n选择自己的角色后进入游戏 ，一个一个的击败对手， 最终夺得金腰带，不同的角色有着不同的道具属性。",
        "-|-快速游戏：/n/n快速体验游戏，看看你能打倒几个对手",
        "-|-战队风云：/n/n选择两个角色组队，击败对手队伍。",
        "-|-愿赌服输：/n/n进入游戏模式，使用随机选取的角色和对手以猜拳的形式进行战斗，猜拳赢的一方攻击输的一方，直到其中一方被击倒。"
    };

    /**
     * Eight entries in the same order as characterNames, each giving that character's item and its
     * effect.
     */
    public static final String[] characterDescriptions = {
        "老虎：使用板砖，损耗对手生命",
        "棕熊：使用竹筒，打掉对方的道具",
        "章鱼：使用墨水，使对手失明",
        "猴子：使用香蕉，使对手滑倒",
        "企鹅：使用冰块，消除对手怒气",
        "袋鼠：使用奶瓶，召唤小袋鼠攻击",
        "斑马：使用马蹄铁，击晕对手",
        "外星人：使用闪电，电击对手"
    };

    public static final String[] characterNames = {
        "老虎",
        "棕熊",
        "章鱼",
        "猴子",
        "企鹅",
        "袋鼠",
        "斑马",
        "外星人"
    };
}
