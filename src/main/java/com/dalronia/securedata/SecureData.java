package com.dalronia.securedata;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 비밀값을 자신만의 사본으로 보관한다. getData()가 내준 평문 사본들은 clear()에서 지워지며, 보관된 값은 그대로 남는다.
 */
public class SecureData implements ProtectedData {

    private byte[] data;
    private final List<byte[]> handedOut = new ArrayList<>();

    public SecureData() {
        data = null;
    }

    public SecureData(byte[] data) {
        setData(data);
    }

    public synchronized void setData(byte[] data) {
        this.data = (data == null) ? null : data.clone(); // 호출한 쪽이 원본 배열을 덮어쓰므로 사본을 보관한다.
    }

    @Override
    public synchronized byte[] getData() {
        if (data == null) return null;
        byte[] copy = data.clone();
        handedOut.add(copy);
        return copy;
    }

    public synchronized void clear() {
        for (byte[] copy : handedOut) {
            Arrays.fill(copy, (byte) 0);
        }
        handedOut.clear();
    }
}
