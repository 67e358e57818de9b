/*
 * Empty class with no fields or methods, so its instances carry no data.
 */
package kd.eafc.collect.filecenter.bo;

public class DocRelation {
}
