// Stand-in for the host platform's metadata categories.
package kd.bos.metadata.dao;

public enum MetaCategory {
    Form, Entity
}
