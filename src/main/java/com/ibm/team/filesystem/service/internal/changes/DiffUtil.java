/*
 * Compares two states of one versionable item and reports what differs as integer bit flags.
 * getChangeDetails looks only at file items and sets one bit each for a changed line delimiter,
 * content type, content data and executable flag. compare settles the null and same-state cases
 * first, then sets 8 for a rename or reparent and 4 when any other structural feature differs,
 * falling back to 16 when nothing does. The private helpers do the deep comparison: sameContent
 * and sameProperties for file content and property maps with excluded keys, and an overloaded
 * equals that dispatches on item handles, Helper objects, lists and EObjects, recursing through
 * EMF features.
 */
package com.ibm.team.filesystem.service.internal.changes;

import com.ibm.team.filesystem.common.IFileContent;
import com.ibm.team.filesystem.common.IFileItem;
import com.ibm.team.filesystem.common.internal.FileContent;
import com.ibm.team.filesystem.common.internal.FileItem;
import com.ibm.team.filesystem.common.internal.FilesystemPackage;
import com.ibm.team.filesystem.common.internal.IFileContentProperties;
import com.ibm.team.filesystem.common.internal.IFileItemProperties;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.model.Helper;
import com.ibm.team.scm.common.IVersionable;
import com.ibm.team.scm.common.internal.ScmPackage;
import com.ibm.team.scm.common.internal.Versionable;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EStructuralFeature;

public class DiffUtil {

	/**
	 * Returns 0 unless both states are file items; otherwise the bits combine, so a state that
	 * only changed its content type and executable flag yields 2 | 8 = 10.
	 */
	public static int getChangeDetails(IVersionable before, IVersionable after) {
		int changeDetails = 0x0;

		if(before instanceof IFileItem && after instanceof IFileItem) {
			IFileContent beforeContent = ((IFileItem)before).getContent();
			IFileContent afterContent = ((IFileItem)after).getContent();

			if(beforeContent.getLineDelimiter() != afterContent.getLineDelimiter()) {
				changeDetails |= 1;
			}

			IFileItem beforeFile = (IFileItem) before;
			IFileItem afterFile = (IFileItem) after;
			// Null-safe content type check: null before and null after counts as unchanged, while
			// null on only one side sets the bit.
			if ((beforeFile.getContentType() == null && afterFile.getContentType() != null) ||
				(beforeFile.getContentType() != null && !beforeFile.getContentType().equals(afterFile.getContentType()))) {
				changeDetails |= 2;
			}
			// Any one of a different hash, raw length or character encoding (compared null-safely)
			// marks the content data as changed.
			if(!beforeContent.getHash().equals(afterContent.getHash()) ||
					beforeContent.getRawLength() != afterContent.getRawLength() ||
					(beforeContent.getCharacterEncoding() == null && afterContent.getCharacterEncoding() != null) ||
					(beforeContent.getCharacterEncoding() != null && !beforeContent.getCharacterEncoding().equals(afterContent.getCharacterEncoding()))) {
				changeDetails |= 4;
			}

			if(((IFileItem)before).isExecutable() != ((IFileItem)after).isExecutable()) {
				changeDetails |= 8;
			}
		}

		return changeDetails;
	}

	/**
	 * Results are 1 when only the after state exists, 2 when only the before state exists, 16 for
	 * no change, otherwise an OR of 8 and 4; both states must share an item id and carry state
	 * ids, or an IllegalArgumentException is thrown.
	 */
	public static int compare(IVersionable before, IVersionable after)
	{
		if (before == null && after != null)
			return 1;
		if (before != null && after == null)
			return 2;
		if (!before.sameItemId(after))
			throw new IllegalArgumentException();
		if (!before.hasStateId() || !after.hasStateId())
			throw new IllegalArgumentException();
		// Equal state ids short-circuit to 16 without inspecting any feature.
		if (before.sameStateId(after))
			return 16;

		int changeType = 0;
		// A new name or a different parent item counts as a rename or move, so a state that was
		// renamed and had its content edited yields 8 | 4 = 12.
		if (!before.getName().equals(after.getName()) || !before.getParent().sameItemId(after.getParent()))
			changeType |= 8;
		EObject beforeEObject = (EObject) before;
		EObject afterEObject = (EObject) after;


		// calculate changes to EAttributes of versionable
		Set<EStructuralFeature> versionableFeatures = new HashSet<EStructuralFeature>();
		// Collects every feature Versionable itself declares except its properties, so the loop
		// skips the common versionable attributes but still compares the property map.
		versionableFeatures.addAll(ScmPackage.eINSTANCE.getVersionable().getEAllStructuralFeatures());
		versionableFeatures.remove(ScmPackage.eINSTANCE.getVersionable_Properties());
		List<EStructuralFeature> itemFeatures = beforeEObject.eClass().getEAllStructuralFeatures();
		for (EStructuralFeature feature : itemFeatures) {
			//Skip versionable attributes
			if (versionableFeatures.contains(feature) && !feature.equals(ScmPackage.eINSTANCE.getVersionable_Properties())) {
				continue;
			}
			boolean beforeIsSet = beforeEObject.eIsSet(feature);
			boolean afterIsSet = afterEObject.eIsSet(feature);
			// Both sides set means the values must be compared; both unset is treated as equal;
			// set on one side only is a change.
			if(beforeIsSet && beforeIsSet == afterIsSet) {
				if (feature.equals(ScmPackage.eINSTANCE.getVersionable_Properties())) {
					Map<String, String> beforeProperties = ((Versionable) beforeEObject).getProperties();
					Map<String, String> afterProperties = ((Versionable) afterEObject).getProperties();
					// Keys listed in nonMergable have their values ignored, but they must still be
					// present on both sides.
					if (sameProperties(beforeProperties, afterProperties, IFileItemProperties.nonMergable)) {
						continue;
					} else {
						changeType |= 4;
					}
				} else if(feature.equals(FilesystemPackage.eINSTANCE.getFileItem_Content())) {
					FileContent beforeContent = (FileContent)((FileItem)beforeEObject).getContent();
					FileContent afterContent = (FileContent)((FileItem)afterEObject).getContent();
					if(!sameContent(beforeContent, afterContent)) {
						changeType |= 4;
					}
					continue;
				} else {
					if(!equals(beforeEObject.eGet(feature),
							afterEObject.eGet(feature))) {
						changeType |= 4;
					} else {
						continue;
					}
				}
				// Stops at the first differing feature, because bit 4 is the only flag this loop
				// can add.
				break;
		    } else if(beforeIsSet == afterIsSet) {
		    	continue;
		    } else {
		    	changeType |= 4;
		    	break;
		    }
		}

		// 16 reports that no tracked attribute changed even though the state ids differ.
		if (changeType == 0)
			changeType = 16;
		return changeType;
	}

	/**
	 * Identical references, including both null, are equal; otherwise encoding, hash, size, line
	 * delimiter setting and the properties outside derivedProperties must all match.
	 */
	private static boolean sameContent(FileContent left, FileContent right) {
		if (left == right)
			return true;
		if (left == null || right == null)
			return false;
		if (!equals(left.getCharacterEncoding(), right.getCharacterEncoding()))
			return false;
		if (!(left.getHash().equals(right.getHash())))
			return false;
		if (!(left.getSize() == right.getSize()))
			return false;
		if (!(left.getLineDelimiterSetting() == right.getLineDelimiterSetting()))
			return false;
		if (!sameProperties(left.getProperties(), right.getProperties(), IFileContentProperties.derivedProperties)) {
			return false;
		}
		return true;
	}

	/**
	 * Sizes must match and every before key must appear in after; values are compared only for
	 * keys outside exclusions, with a null value equal only to null. For example, {a=1, b=2} and
	 * {a=1, b=3} match when b is excluded, while {a=1} and {b=1} never match.
	 */
	private static boolean sameProperties(Map<String, String> beforeProperties, Map<String, String> afterProperties, Set<String> exclusions) {
		if (beforeProperties.size() != afterProperties.size())
			return false;
		for (Map.Entry<String, String> beforeEntry : beforeProperties.entrySet()) {
			if (!afterProperties.containsKey(beforeEntry.getKey()))
				return false;
			else {
				if (!exclusions.contains(beforeEntry.getKey())) {
					String beforeValue = beforeEntry.getValue();
					String afterValue = afterProperties.get(beforeEntry.getKey());
					if ((beforeValue != null && !beforeValue.equals(afterValue)) ||
							(beforeValue == null && beforeValue != afterValue))
						return false;
				}
			}
		}
		return true;
	}


	/**
	 * The order of checks matters: item handles compare by item id alone, so two states of one
	 * item are equal here; Helper is tested before EObject so internal ids are checked first;
	 * anything else falls back to Object.equals.
	 */
	private static boolean equals(Object left, Object right)
	{
		if (left == right) return true;
		if (left == null || right == null) return false;
		if (left instanceof IItemHandle && right instanceof IItemHandle)
			return ((IItemHandle) left).sameItemId((IItemHandle) right);
		if (left instanceof Helper && right instanceof Helper)
			return equals((Helper) left, (Helper) right);
		if (left instanceof List && right instanceof List)
			return equals((List) left, (List) right);
		if (left instanceof EObject && right instanceof EObject)
			return equals((EObject) left, (EObject) right);
		return left.equals(right);
	}

	/**
	 * Requires the same EClass, then walks every structural feature: both set recurses into the
	 * values, set on one side only is unequal, and both unset is ignored.
	 */
	private static boolean equals(EObject left, EObject right)
	{
		if (left.eClass() != right.eClass())
			return false;
		for (@SuppressWarnings("rawtypes")
		Iterator iter = left.eClass().getEAllStructuralFeatures().iterator(); iter.hasNext();)
		{
			EStructuralFeature feature = (EStructuralFeature) iter.next();
			boolean leftIsSet = left.eIsSet(feature);
			boolean rightIsSet = right.eIsSet(feature);
			if(leftIsSet && leftIsSet == rightIsSet)
			{
				if (!equals(left.eGet(feature), right.eGet(feature)))
					return false;
			}
			else if(leftIsSet != rightIsSet)
			{
				return false;
			}
		}
		return true;
	}

	private static boolean equals(Helper left, Helper right)
	{
		UUID leftId = left.getInternalId();
		UUID rightId = right.getInternalId();
		// Differing internal ids decide inequality at once; when either id is null the structural
		// comparison alone decides.
		if (leftId != null && rightId != null && !leftId.equals(rightId))
			return false;
		return equals((EObject) left, (EObject) right);
	}

	@SuppressWarnings("rawtypes")
	private static boolean equals(List left, List right)
	{
		// Lists are equal only with the same size and pairwise-equal elements in the same order.
		if (left.size() != right.size()) return false;
		for (int i = 0; i < left.size(); i++)
		{
			if (!equals(left.get(i), right.get(i))) return false;
		}
		return true;
	}

}
