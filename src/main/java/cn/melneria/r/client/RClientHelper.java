package cn.melneria.r.client;

/**
 * RClient的持久化回调, 由使用者实现
 */
public interface RClientHelper {

    /**
     * http get成功后回调, 持久化内容
     * 
     * @param resourceTimeMillis 取得内容的时间
     * @param cacheLifeMillis 内容的缓存时长
     */
    void update(String uri, String key, String content, long resourceTimeMillis, long cacheLifeMillis);

    /**
     * 取持久化的内容, 没有时返回R.BLANK_R
     */
    R get(String uri, String key);
}
