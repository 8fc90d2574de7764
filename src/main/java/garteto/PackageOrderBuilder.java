package garteto;

public final class PackageOrderBuilder {

    public static byte[] buildPackage(char classType, char classCode, char sn, byte[] data) {
        // 组包: "AF" + 包长度(2字节) + '/' + 报文类型/命令码/序号 + data + ETX + LRC校验(1字节)
        int halfLen = data != null ? data.length : 0;
        int msgLen = 4 + halfLen; // '/' + 报文类型 + 命令码 + 序号 + data
        String length = String.valueOf(msgLen);
        int len = length.length();
        while (len < 4) {
            length = "0" + length;
            len++;
        }

        char[] arrLen = ProtocolUtils.toChars(ProtocolUtils.hexToBytes(length));
        char lengthH = arrLen[0];
        char lengthL = arrLen[1];
        String cmd = String.valueOf(lengthH) + lengthL + '/' + classType + classCode + sn;

        // LRC begin
        byte[] bCmds = ProtocolUtils.toBytes(cmd);
        byte[] allBytes = new byte[bCmds.length + halfLen];
        System.arraycopy(bCmds, 0, allBytes, 0, bCmds.length);
        if (data != null) {
            System.arraycopy(data, 0, allBytes, bCmds.length, halfLen);
        }
        char cLrc = ProtocolUtils.xorChecksum(allBytes);
        ProtocolUtils.logDebug("AFPackageOrder", "cLrc::" + cLrc + ">>>(int) cLrc::" + (int) cLrc);
        // LRC end

        byte[] header = ProtocolUtils.toBytes("AF");

        byte[] lastOne = ProtocolUtils.toBytes("\u0003" + String.valueOf(cLrc));

        int lenHeader = header.length;
        int lenLrc = lastOne.length;
        int lenTotal = lenHeader + allBytes.length + lenLrc;

        byte[] allPack = new byte[lenTotal];
        System.arraycopy(header, 0, allPack, 0, lenHeader);
        System.arraycopy(allBytes, 0, allPack, lenHeader, allBytes.length);
        System.arraycopy(lastOne, 0, allPack, lenHeader + allBytes.length, lenLrc);

        return allPack;
    }
}
