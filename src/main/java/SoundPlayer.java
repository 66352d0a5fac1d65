/*
 * Plays one sound at a time through a single MMAPI Player created from resource bytes, skipping a
 * request while a higher-priority sound is still playing. play records in Game.soundIndex which
 * sound should keep going, and updatePlayback, polled through GameCanvas.runCommand(2), restarts
 * that sound once it has stopped.
 */
import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class SoundPlayer {

    /** 当前播放音效索引 (对应已映射的资源索引) */
    private static int currentSound;
    /** 当前底层 MMAPI 播放器实例 */
    private static Player player;
    /** 音效资源ID数组 (14个音效文件) */
    private static int[] soundIds = new int[]{
            65558, 65554, 65557, 65556, 65555, 65546, 65559, 65550,
            65549, 65552, 65547, 65548, 65551, 65553
    };
    /** 每个音效是否允许循环播放的标志数组 */
    private static boolean[] loopFlags = new boolean[]{
            false, false, false, false, false, false, false, false,
            false, false, false, false, false, false
    };
    /** 将 soundIds 索引重新映射为最终的播放索引 */
    private static int[] order = new int[]{
            0, 1, 2, 3, 4, 5, 6,
            7, 8, 9,
            10, 11, 12, 13
    };
    /** 每个音效的优先级 (0-3, 3最高), 用于新音效播放时是否打断旧音效 */
    private static int[] priorities = new int[]{
            3, 0, 1, 1, 0, 2, 2,
            2, 0, 2,
            0, 0, 1, 1
    };

    /**
     * 播放指定索引的音效 (如果优先级不足会被跳过)
     */
    public static void play(int soundIndex) {
        // 由 soundIds 索引映射到最终播放的音效索引
        int mapped = order[soundIndex];
        // currentSound starts at 0, but with no player yet isPlaying is false, so the first
        // request always passes.
        if (currentSound >= 0 && priorities[currentSound] > priorities[mapped]
                && isPlaying()) {
            return; // 当前播放优先级更高, 不切换
        }

        // Every loopFlags entry is false, so only sound 0 is remembered for restarting and any
        // other sound sets -1.
        Game.soundIndex = !loopFlags[mapped] && mapped != 0 ? -1 : mapped;

        if (Game.soundEnabled && !Game.hidden) {
            try {
                stop(); // 停止当前播放
                currentSound = mapped;

                // Indices below 12 are MIDI, and 12 and 13 are WAV; updatePlayback never restarts
                // those two.
                String mediaType = (soundIndex < 12) ? "audio/midi" : "audio/x-wav";

                player = Manager.createPlayer(
                        new ByteArrayInputStream(
                                ResourceLoader.readBytes(soundIds[soundIndex])),
                        mediaType);
                // A loop count of -1 repeats until stopped, and 1 plays once.
                player.setLoopCount(loopFlags[mapped] ? -1 : 1);
                player.start();
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * 停止当前播放器并释放资源
     */
    public static void stop() {
        try {
            if (player != null) {
                player.deallocate();
                player.stop();
                player.close();
                player = null;
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * 检查播放状态: 如果应播放的音效未在播放则重新播放
     *
     * @return true 表示正在播放或无需播放
     */
    public static boolean updatePlayback() {
        int index = Game.soundIndex;
        // Returns true without replaying when sound is off, nothing is remembered, the remembered
        // sound is one of the WAV ones, or it is still playing.
        if (!Game.soundEnabled || index == -1 || index == 12 || index == 13 || isPlaying()) {
            return true;
        }

        play(index);
        return isPlaying();
    }

    /**
     * 判断播放器是否存在且正在播放 (state == Player.STARTED)
     */
    private static boolean isPlaying() {
        return player != null && player.getState() == Player.STARTED;
    }
}
