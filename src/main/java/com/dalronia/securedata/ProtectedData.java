package com.dalronia.securedata;

/**
 * 메모리 안에 보호되어 있는 비밀값(인증서 비밀번호 등)이다.
 */
public interface ProtectedData {
    /**
     * 보호된 값의 평문 사본을 꺼낸다.
     */
    byte[] getData();
}
