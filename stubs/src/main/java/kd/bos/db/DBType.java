// Stand-in for the host platform's database types.
package kd.bos.db;

public enum DBType {
    MySQL
}
