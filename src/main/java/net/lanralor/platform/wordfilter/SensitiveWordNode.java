/*
 * Trie node: children are keyed by one character each, and the end flag marks that the path from
 * the root ends a word.
 */
package net.lanralor.platform.wordfilter;

import java.util.HashMap;
import java.util.Map;

class SensitiveWordNode {
	
	private boolean end = false;
	
	/**
	 * Created lazily by loadOrCreateChild, so leaves carry no map; loadChild returns null then.
	 */
	private Map<Character, SensitiveWordNode> child;
	
	public void setEnd() {
		this.end = true;
	}
	
	public boolean isEnd() {
		return this.end;
	}
	
	public SensitiveWordNode loadChild(char c) {
		if (this.child == null) return null;
		return this.child.get(c);
	}
	
	public SensitiveWordNode loadOrCreateChild(char c) {
		if (this.child == null) {
			this.child = new HashMap<>();
		}
		SensitiveWordNode sensitiveWordNode = this.child.get(c);
		if (sensitiveWordNode == null) {
			sensitiveWordNode = new SensitiveWordNode();
			this.child.put(c, sensitiveWordNode);
		}
		return sensitiveWordNode;
	}

}
