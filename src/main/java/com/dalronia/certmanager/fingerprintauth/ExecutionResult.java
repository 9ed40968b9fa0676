package com.dalronia.certmanager.fingerprintauth;

class ExecutionResult {

    private byte[] bytes;

    ExecutionResult() {
        bytes = null;
    }

    ExecutionResult(byte[] bytes) {
        this.bytes = bytes;
    }

    byte[] getBytes() {
        return bytes;
    }
}
