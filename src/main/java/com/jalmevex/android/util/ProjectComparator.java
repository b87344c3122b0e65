/*
 * Sorts projects into tree order: each root project is followed by its descendants, and siblings
 * are ordered by id. The comparator keeps its own list of all projects, and getParentProject scans
 * it to find parents. getProjectPedigree and getRootProjectIdByChildProject use that lookup to
 * climb from a project to its root. compare picks one of four cases by whether each side has a
 * parent. Children of different parents go to compareChildProjectsVertical, which compares both
 * ancestor chains from the root down.
 */
package com.jalmevex.android.util;

import com.jalmevex.android.ta.beans.Project;

import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

/**
 * Sorts the project list by their structure
 */
public class ProjectComparator implements Comparator<Project> {

  /**
   * Holds the same Project objects as the caller's list but in its own order, so sorting the
   * caller's list does not disturb the parent lookups.
   */
  private List<Project> projects;

  /**
   * Sorts the {@link Project}s list by their parent ids.
   * 
   * @param _projects - All projects, used to look up the parent projects. The comparator keeps a
   *          copy, since a sort moves the elements of the list that it sorts.
   */
  public ProjectComparator(List<Project> _projects) {
    this.projects = new Vector<Project>(_projects);
  }

  /**
   * Compare projects by their id and the ids of their parents...
   */
  @Override
  public int compare(Project _firstProject, Project _anotherProject) {
    int comparisonResult;
    // A missing parent id becomes -1, so null and negative ids both mean a root project; a parent
    // id of 0 counts as a real parent.
    Integer firstProjectParentId = (_firstProject.getParentId() != null ? _firstProject.getParentId() : -1);
    Integer anotherProjectParentId = ((_anotherProject.getParentId() != null) ? _anotherProject.getParentId() : -1);

    // both are child projects
    if ((firstProjectParentId > -1) && (anotherProjectParentId > -1)) {
      comparisonResult = firstProjectParentId.compareTo(anotherProjectParentId);
      // both running in the same parent
      if (comparisonResult == 0) {
        comparisonResult = _firstProject.getId().compareTo(_anotherProject.getId());
      } else {
        // The parents differ, so the whole ancestor chains decide; this keeps each subtree
        // together.
        comparisonResult = compareChildProjectsVertical(_firstProject, _anotherProject);
      }
      // the first project is a child project
    } else if (firstProjectParentId > -1) {
      // the root project of the first project is compared with the other one
      comparisonResult = getRootProjectIdByChildProject(_firstProject).compareTo(_anotherProject.getId());
      // Zero means the other project is this child's own root, and returning 1 puts the child
      // after it. Example: root 5 and its child 9 sort as 5, 9.
      if (comparisonResult == 0) {
        comparisonResult = 1;
      }
    // the other project is a child project
    // and therefore its root project is compared with the first one
    } else if (anotherProjectParentId > -1) {
      // This mirrors the case above. For example, root 3 against a child whose root is 5 gives a
      // negative result, so root 3 comes before that child's whole tree.
      comparisonResult = _firstProject.getId().compareTo(getRootProjectIdByChildProject(_anotherProject));
      if (comparisonResult == 0) {
        // Equal ids mean the first project is the child's own root, so the root is placed first.
        comparisonResult = -1;
      }
    // if both are parent projects simply compare them
    } else {
      comparisonResult = _firstProject.getId().compareTo(_anotherProject.getId());
    }

    return comparisonResult;
  }

  /**
   * Just compares child projects level by level, starting at the root.
   * 
   * @param _x - The first child project.
   * @param _y - The second child project.
   * @return The comparison of the first differing ancestor ids; where one chain is the start of
   *         the other, the shorter one (the ancestor) comes first.
   */
  private Integer compareChildProjectsVertical(Project _x, Project _y) {
    Integer comparisonResult = 0;
    // Each pedigree runs from the project up to its root. Reversing puts the root at index 0, so
    // equal indexes hold ancestors at the same depth.
    List<Project> projectPedigreeListFirst = getProjectPedigree(_x);
    List<Project> projectPedigreeListSecond = getProjectPedigree(_y);
    Collections.reverse(projectPedigreeListFirst);
    Collections.reverse(projectPedigreeListSecond);
    int projPedigreeListFirstSize = projectPedigreeListFirst.size();
    int projPedigreeListSecoSize = projectPedigreeListSecond.size();
    int loops = projPedigreeListFirstSize > projPedigreeListSecoSize ? projPedigreeListSecoSize : projPedigreeListFirstSize;
    for (int i = 0; i < loops; i++) {
      Integer firstProjId = projectPedigreeListFirst.get(i).getId();
      Integer secondProjId = projectPedigreeListSecond.get(i).getId();
      if (!firstProjId.equals(secondProjId)) {
        // The first depth where the ancestors differ decides. For example, the chains 1,4,7 and
        // 1,6,8 compare 4 with 6 and give a negative result.
        comparisonResult = firstProjId.compareTo(secondProjId);
        break;
      }
    }
    if (comparisonResult == 0) {
      // When one chain is the start of the other, the shorter one, the ancestor, comes first:
      // chains 1,4 and 1,4,7 give 2 - 3 = -1.
      comparisonResult = projPedigreeListFirstSize - projPedigreeListSecoSize;
    }

    return comparisonResult;
  }

  /**
   * Returns a {@link List} of the given {@link Project} followed by all its
   * parent {@link Project}s up to the root.
   * 
   * @param _project -
   *          The {@link Project} to which we want to get all parents.
   * @return A {@link List} of {@link Project}s with the pedigree to the
   *         given {@link Project}.
   */
  private List<Project> getProjectPedigree(Project _project) {
    List<Project> projectPedigreeList = new Vector<Project>();
    projectPedigreeList.add(_project);

    Project replaceHandle = _project;

    // Climbs while the current project has a parent id of 0 or more, adding each ancestor found in
    // the lookup list; the last entry is the root.
    while (replaceHandle.getParentId() != null && replaceHandle.getParentId() > -1) {
      replaceHandle = this.getParentProject(replaceHandle);
      projectPedigreeList.add(replaceHandle);
    }
    return projectPedigreeList;
  }

  /**
   * Returns the root project id by following the parents of the given
   * {@link Project}.
   * 
   * @param _someProject -
   *          A {@link Project} which is perhaps a child project.
   * @return The id of the root {@link Project} to the given
   *         child {@link Project}. If the given {@link Project} is already
   *         a root {@link Project} the given {@link Project}s id will be
   *         returned.
   */
  private Integer getRootProjectIdByChildProject(Project _someProject) {
    Project replaceHandle = _someProject;

    // Makes the same climb as getProjectPedigree but keeps only the topmost project reached.
    while (replaceHandle.getParentId() != null && replaceHandle.getParentId() > -1) {
      replaceHandle = this.getParentProject(replaceHandle);
    }

    return replaceHandle.getId();
  }

  /**
   * Gets the parent project of the <i>child project</i> from the projects list.
   * 
   * @param _childProject -
   *          The child project whose parent we want to know
   * @return The parent {@link Project}, or null if it is not in the list.
   */
  private Project getParentProject(Project _childProject) {
    Project parentProject = null;

    // A linear scan that returns the first project whose id equals the child's parent id, so each
    // ancestor level costs one pass over the list.
    for (Iterator<Project> it = this.projects.iterator(); it.hasNext();) {
      Project p = it.next();
      if (p.getId().equals(_childProject.getParentId())) {
        parentProject = p;
        break;
      }
    }

    return parentProject;
  }
}
