package kr.co.sysavan.ssgamelib.unity;

// Unity Callback Handler
// SSUnityLib는 순수 Java 언어만으로 작성하고 Unity 전용 의존적 코드를 포함시키지 않기 위해 UnityCallback을 별도의 Interface로 분리해서 구현
// Unity 전용 callback 구현은 SSUnityGameInitializer에서 진행
public interface SSUnityCBHandler {
	void CallFunc(String ObjectName, String MethodName, String Message);
}
