// Stand-in for the BI engine's view item of a data-source meta.
package com.kingdee.abi.datasource.meta.view;

public abstract class AbstractDSViewItem {
}
