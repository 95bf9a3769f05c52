package cn.melneria.r.client;

/**
 * helper持久化的资源: 内容, 取得时间及缓存时长
 */
public class R {

    public static final R BLANK_R = new R(RClient.BLANK, 0L, 0L);

    public final String content;
    final long timeMillis;
    final long cacheMillis;

    public R(String content, long timeMillis, long cacheMillis) {
        this.content = content;
        this.timeMillis = timeMillis;
        this.cacheMillis = cacheMillis;
    }

    /**
     * 剩余的缓存时间, 小于等于0为已过期
     */
    public long lifeMillis() {
        return timeMillis + cacheMillis - System.currentTimeMillis();
    }

    /**
     * 缓存在memcached中的格式: 秒级timestamp-缓存秒数, 以逗号分隔后紧跟内容
     */
    public String mcContent() {
        return (timeMillis / 1000) + "-" + (cacheMillis / 1000) + ',' + content;
    }
}
