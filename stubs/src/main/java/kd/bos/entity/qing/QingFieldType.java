// Stand-in for the host platform's analysis field types, each with its numeric code.
package kd.bos.entity.qing;

public enum QingFieldType {
    String(1), Number(2), Int(3), DateTime(4), Date(5), Boolean(6);

    private final int number;

    QingFieldType(int number) {
        this.number = number;
    }

    public int toNumber() {
        return number;
    }
}
