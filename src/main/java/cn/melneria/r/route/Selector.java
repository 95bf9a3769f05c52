/*
 * Holds a replaceable list and picks entries from it in round-robin order using a shared atomic
 * sequence. It also records when the list was last replaced. select() takes its position from
 * selectIndex(). selectIndex(int) lets a caller move on from a known position, wrapping to 0 past
 * the end.
 */
package cn.melneria.r.route;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class Selector<T> {

    List<T> list;
    AtomicInteger seq = new AtomicInteger();
    long updateAt;

    public T select() {
        int index = selectIndex();
        if (index == -1) {
            return null;
        }
        return list.get(index);
    }

    public T select(int index) {
        if (index == -1 || isEmpty()) {
            return null;
        } else {
            int _index = index;
            // An index past the end is clamped to the last element instead of wrapping; for
            // example, index 5 on a 3-element list returns element 2.
            if (_index > list.size() - 1) {
                _index = list.size() - 1;
            }
            return list.get(_index);
        }
    }

    public int selectIndex(int index) {
        if (index == -1) {
            return -1;
        } else {
            int _index = index +1;
            if (_index >=  list.size()) {
                _index = 0;
            }
            return _index;
        }
    }

    public int selectIndex() {
        if (isEmpty()) {
            return -1;
        }
        //轮询序号，溢出为负数后归零
        int s = seq.getAndIncrement();
        // Once seq passes Integer.MAX_VALUE, getAndIncrement yields negative values; resetting it
        // to 0 keeps the modulo result non-negative.
        if (s < 0) {
            s = 0;
            seq.set(s);
        }
        // For example, s = 7 with 3 entries selects index 1.
        return s % list.size();
    }

    public int size() {
        return list.size();
    }

    public boolean isEmpty() {
        if (list == null) {
            return true;
        } else {
            return list.isEmpty();
        }

    }

    public long getUpdateAt() {
        return updateAt;
    }


    List<T> getList() {
        return list;
    }

    public void setList(List<T> list) {
        this.list = list;
        this.updateAt = System.currentTimeMillis();
    }

    public void setList(List<T> list,long updateAt) {
        this.list = list;
        this.updateAt = updateAt;
    }

    @Override
    public String toString() {
        StringBuilder buf = new StringBuilder();
        buf.append("Selector at ").append(seq.get()).append(" for [");
        for (T t : list) {
            buf.append(t).append(',');
        }
        if (buf.charAt(buf.length() - 1) == ',') {
            buf.deleteCharAt(buf.length() - 1);
        }
        buf.append(']');
        return buf.toString();
    }
}
