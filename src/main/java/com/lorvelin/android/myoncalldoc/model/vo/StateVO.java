/*
 * A state entry with a name, a detail text and a numeric id that defaults to 0. equals compares
 * all three and calls equals on this object's state and detail, so those must be non-null;
 * hashCode mixes the id with the state.
 */
package com.lorvelin.android.myoncalldoc.model.vo;

public class StateVO {
	public String state;
	public String detail;
	public int id = 0;

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("state: ").append(state).append("\n");
		sb.append("detail: ").append(detail).append("\n");
		sb.append("id: ").append(id);

		return sb.toString();
	}

	@Override
	public boolean equals(Object obj) {
		if(obj instanceof StateVO) {
			StateVO other = (StateVO) obj;
			return state.equals(other.state) && detail.equals(other.detail) && id == other.id;
		}
		return false;
	}

	@Override
	public int hashCode() {
		// Starts from 17 plus the id; objects that are equal share state and id, so they get the
		// same hash.
		int result = 17 + id;
		result = 31 * result + state.hashCode();
		result = 31 * result + state.hashCode();
		return result;
	}
}
